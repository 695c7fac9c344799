/*
 * JUnit 4 tests for the configServer returned by getInstance, each run against SQLite files in a
 * fresh temporary folder. setUp fetches the instance and opens a.dbf, and open calls clear before
 * every switch of path. read goes through configServer with creation off, so the marker
 * "untouched" means no row matched. query bypasses configServer and reads the file over JDBC, to
 * check what actually reached disk.
 */
package tab;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tab.configServer.ValueDouble;
import tab.configServer.ValueInfo;
import tab.configServer.ValueInteger;
import tab.configServer.ValueString;

public class configServerTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();
	private configServer cs;

	private void open(String sName) {
		cs.clear();
		cs.setDatabasePath(tmp.getRoot()+"/"+sName);
	}

	private String read(String sKeyName,String sClassName) {
		ValueString vs=new ValueString("untouched");
		// With the last flag false, the tests expect the default to stay in place when no row
		// exists (see getValueFindsOrCreatesDefault).
		cs.getValue("App", sKeyName, vs, "", sClassName, true, false);
		return vs.value;
	}

	private String query(String sName,String sSqlText) throws Exception {
		try (Connection c=DriverManager.getConnection("jdbc:sqlite:"+tmp.getRoot()+"/"+sName);
				ResultSet rs=c.createStatement().executeQuery(sSqlText)) {
			// Returns the first column of the first row, or null when the query matches nothing.
			return rs.next()?rs.getString(1):null;
		}
	}

	@Before
	public void setUp() throws Exception {
		cs=configServer.getInstance();
		open("a.dbf");
	}

	@Test
	public void openSwitchAndClose() {
		assertTrue(cs.getValue("App", "k", new ValueString("in a"), "", "", true, true));
		open("b.dbf");
		assertEquals("untouched", read("k", ""));
		open("a.dbf");
		assertEquals("in a", read("k", ""));
		// The folder "missing" is never created, so every call on this path is expected to return
		// false.
		open("missing/c.dbf");
		assertFalse(cs.getValue("App", "k", new ValueString("x"), "", "", true, true));
		assertFalse(cs.setValue("App", "k", "y", ""));
		assertFalse(cs.remove("App", "k", ""));
	}

	@Test
	public void getValueFindsOrCreatesDefault() throws Exception {
		ValueString vs=new ValueString("untouched");
		assertFalse(cs.getValue("App", "name", vs, "the name", "", true, false));
		assertEquals("untouched", vs.value);
		assertTrue(cs.getValue("App", "name", new ValueString("robot"), "the name", "", true, true));
		// Same key under class C1 is expected to make a separate row, leaving the row with empty
		// class at "robot".
		assertTrue(cs.getValue("App", "name", new ValueString("other"), "the name", "C1", false, true));
		assertEquals("robot", read("name", ""));
		assertEquals("other", read("name", "C1"));
		// An empty class name is expected to be stored as '' in the classname column, with the
		// description kept beside the value.
		assertEquals("the name", query("a.dbf", "select description from App where keyname='name' and classname=''"));

		assertTrue(cs.getValue("App", "n", new ValueInteger(42), "", "", false, true));
		assertTrue(cs.getValue("App", "x", new ValueDouble(2.5), "", "", false, true));
		ValueInteger vi=new ValueInteger(0);
		ValueDouble vd=new ValueDouble(0);
		assertTrue(cs.getValue("App", "n", vi, "", "", false, false));
		assertTrue(cs.getValue("App", "x", vd, "", "", false, false));
		assertEquals(Integer.valueOf(42), vi.value);
		assertEquals(2.5, vd.value, 0);
	}

	@Test
	public void getValueFillsSectionAndInsertsNewEntries() {
		assertTrue(cs.getValue("App", "stored", new ValueString("old"), "", "S", true, true));
		Map<String,ValueInfo> m=new HashMap<String,ValueInfo>();
		m.put("stored", new ValueInfo("default", "d"));
		m.put("added", new ValueInfo("new", "d"));
		assertTrue(cs.getValue("App", m, "S", true, true));
		// The stored "old" is expected to replace the map's default, while "added" gets a new row
		// under class S only.
		assertEquals("old", m.get("stored").sValue);
		assertEquals("old", read("stored", "S"));
		assertEquals("new", read("added", "S"));
		assertEquals("untouched", read("added", ""));
	}

	@Test
	public void setValueChangesExistingRowOnly() {
		assertTrue(cs.getValue("App", "k", new ValueString("1"), "", "C", true, true));
		assertTrue(cs.setValue("App", "k", 7, "C"));
		assertEquals("7", read("k", "C"));
		assertTrue(cs.setValue("App", "k", 0.5, "C"));
		assertEquals("0.5", read("k", "C"));
		// Only class C has a row for k, so an update under the empty class is expected to fail and
		// create nothing.
		assertFalse(cs.setValue("App", "k", "x", ""));
	}

	@Test
	public void removeDeletesOnce() {
		assertTrue(cs.getValue("App", "k", new ValueString("1"), "", "", true, true));
		assertTrue(cs.remove("App", "k", ""));
		assertEquals("untouched", read("k", ""));
		// The row is already gone, so a second remove is expected to return false.
		assertFalse(cs.remove("App", "k", ""));
	}

	@Test
	public void hostIdIsCreatedAndKept() throws Exception {
		assertEquals(1, cs.getHostId());
		// On a fresh file, the first getHostId is expected to store HOST-ID as "1" in table
		// MyRobServer.
		assertEquals("1", query("a.dbf", "select value from MyRobServer where keyname='HOST-ID'"));
		cs.setValue("MyRobServer", "HOST-ID", "5", "");
		// Even after the stored row is set to "5", getHostId is expected to keep returning 1.
		assertEquals(1, cs.getHostId());
	}
}
