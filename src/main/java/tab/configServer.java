/*
 * Keeps application settings as rows of key, value, description and class name in a SQLite file,
 * with one table per application name, reached through one shared instance. Callers get that
 * instance from getInstance, may set the file path, then call getValue, setValue or remove; each
 * of these first calls Init, which opens the connection once and reuses it until clear closes it.
 * The typed getValue and setValue overloads convert numbers to and from text and pass through to
 * the string versions. An empty or null class name matches rows whose class name is null or empty.
 */
package tab;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

public class configServer {
	/**
	 * Created on the first getInstance call and used as the lock object by Init, setDatabasePath,
	 * clear and getHostId.
	 */
	private static configServer uniqueInstance =null;
	/**
	 * Connection shared by every call; null until Init succeeds and again after clear.
	 */
	private Connection db_=null;
	/**
	 * Only read when Init opens a connection, so a new path takes effect before first use or after
	 * clear.
	 */
	private String sPath_="./../config.dbf";
	/**
	 * Cached host id; stays 0 until a positive value has been read, so a stored 0 is re-read on
	 * every call.
	 */
	private int nHostId_=0;
	
	/**
	 * One map entry for the bulk getValue: bNew true marks an entry to insert, false marks one
	 * read from or already in the table.
	 */
	public static class ValueInfo {
		public String sValue;
		public String sDescription;
		public boolean bNew;
		public ValueInfo(){
			this.bNew=false;
		}
		/**
		 * Used for rows loaded from the table, so they are never written back.
		 */
		private ValueInfo(String sValue) {
			this.sValue=sValue;
			this.bNew=false;
		}
		public ValueInfo(String sValue,String sDescription) {
			this.sValue=sValue;
			this.sDescription=sDescription;
			this.bNew=true;
		}
	}
	
	/**
	 * Mutable holder so getValue can take a default in and hand the stored value out.
	 */
	public static class ValueInteger {
		public Integer value;
		public ValueInteger(Integer value) {
			this.value=value;
		}
	}
	
	public static class ValueDouble {
		public Double value;
		public ValueDouble(double value) {
			this.value=value;
		}
	}
	
	public static class ValueString {
		public String value;
		public ValueString(String value) {
			this.value=value;
		}
	}
	
	/**
	 * Loads the SQLite JDBC driver so later DriverManager calls can open jdbc:sqlite URLs.
	 */
	private configServer() throws ClassNotFoundException{
		Class.forName("org.sqlite.JDBC");
	}
	
	public static configServer getInstance() throws ClassNotFoundException {
		if (uniqueInstance==null) uniqueInstance =new configServer();
		return uniqueInstance;
	}
	
	/**
	 * Returns true when a connection exists, whether just opened or kept from an earlier call; a
	 * failed open leaves db_ null so the next call tries again.
	 */
	private boolean Init(){
		synchronized (uniqueInstance) {
			if (db_==null) {
				try {
					db_=DriverManager.getConnection("jdbc:sqlite:"+this.sPath_);
					return true;
				} catch ( SQLException e ) {
					db_=null;
				}
			}
		}
		return db_!=null;
	}
	
	public void setDatabasePath(String sDatabasePath) {
		synchronized (uniqueInstance) {
			this.sPath_=sDatabasePath;
		}
	}
	
	public void clear() {
		synchronized (uniqueInstance) {
			if (db_!=null) {
				try {db_.close();} catch(SQLException e) {}
				db_=null;
			}
		}
	}
	
	/**
	 * Reads HOST-ID from the MyRobServer table with default 1, creating the table and row when
	 * missing; returns 0 when the database can't be opened or the read fails.
	 */
	public int getHostId() {
		if (this.nHostId_>0) return this.nHostId_;
		if (!this.Init()) return 0;
		synchronized (uniqueInstance) {
			ValueInteger vi=new ValueInteger(1);
			if (this.getValue("MyRobServer", "HOST-ID", vi,"主机唯一编号,大于0整型数字,多主机群集模式下,每个主机编号必须唯一,0用于表示本机", "", true, true)) {
				this.nHostId_=vi.value;
				return this.nHostId_;
			}
			return 0;
		}
		
	}
	
	/**
	 * Updates only an existing row and never inserts; returns false when no row matched, e.g. an
	 * unknown key gives 0 updated rows and false.
	 */
	public boolean setValue(String sApplicationName,String sKeyName,String sValue,String sClassName) {
		if (!Init()) return false;
		String sSqlText="update ";
		sSqlText+=sApplicationName;
		sSqlText+=" set value = ?";
		sSqlText+=" where keyname=?";
		// The class-name parameter is bound only when it is non-empty, so its index is 3 here and
		// absent otherwise.
		if (sClassName!=null && sClassName.length()>0) {
			sSqlText+=" and classname=?";
		} else sSqlText+=" and (classname is null or classname='')";
		PreparedStatement stat=null;
		try {
			stat=db_.prepareStatement(sSqlText);
			stat.setString(1, sValue);
			stat.setString(2, sKeyName);
			if (sClassName!=null && sClassName.length()>0) stat.setString(3, sClassName);
			int result=stat.executeUpdate();
			stat.close();
			if (result<=0) return false;
		}catch ( SQLException e ) {
			return false;
		}finally {
			if (stat!=null) try {
				stat.close();
				stat=null;
			} catch (SQLException e) {
				stat=null;
			}
		}
		return true;
	}
	
	public boolean setValue(String sApplicationName,String sKeyName,Integer nValue,String sClassName) {
		return this.setValue(sApplicationName,sKeyName,nValue.toString(),sClassName);
	}
	
	public boolean setValue(String sApplicationName,String sKeyName,Double dValue,String sClassName) {
		return this.setValue(sApplicationName,sKeyName,dValue.toString(),sClassName);
	}
	
	/**
	 * Deletes the row for this key and class; returns false when nothing was deleted or SQL fails.
	 */
	public boolean remove(String sApplicationName,String sKeyName,String sClassName) {
		if (!Init()) return false;
		String sSqlText="delete from ";
		sSqlText+=sApplicationName;
		sSqlText+=" where keyname=?";
		if (sClassName!=null && sClassName.length()>0) {
			sSqlText+=" and classname=?";
		} else sSqlText+=" and (classname is null or classname='')";
		PreparedStatement stat=null;
		try {
			stat=db_.prepareStatement(sSqlText);
			stat.setString(1, sKeyName);
			if (sClassName!=null && sClassName.length()>0) stat.setString(2, sClassName);
			int result=stat.executeUpdate();
			stat.close();
			if (result<=0) return false;
		}catch ( SQLException e ) {
			return false;
		}finally {
			if (stat!=null) try {
				stat.close();
				stat=null;
			} catch (SQLException e) {
				stat=null;
			}
		}
		return true;
	}
	
	/**
	 * sValue carries the default in and the stored value out. A found row overwrites it; a missing
	 * row returns false, unless bCreateData is set, in which case the default is inserted and kept
	 * and true is returned.
	 */
	public boolean getValue(String sApplicationName,String sKeyName,ValueString sValue,String sDescription,String sClassName,boolean bCreateTable,boolean bCreateData) {
		if (!Init()) return false;
		Statement stat=null;
		PreparedStatement ps=null;
		try {
			stat=db_.createStatement();
			if (bCreateTable) {
				String sSqlText="create table if not exists ";
				sSqlText+=sApplicationName;
				// The key is keyname plus classname, so one key can hold a separate value per
				// class name.
				sSqlText+="(keyname nvarchar(64) not null,value text,description text,classname nvarchar(64),primary key(keyname,classname))";
				int result=stat.executeUpdate(sSqlText);
				if (result<0) {
					stat.close();
					return false;
				}
			}
			String sSqlText="select value from ";
			sSqlText+=sApplicationName;
			sSqlText+=" where keyname=?";
			if (sClassName!=null && sClassName.length()>0) {
				sSqlText+=" and classname=?";
			} else sSqlText+=" and (classname is null or classname='')";
			ps=db_.prepareStatement(sSqlText);
			ps.setString(1, sKeyName);
			if (sClassName!=null && sClassName.length()>0) ps.setString(2, sClassName);
			ResultSet rs=ps.executeQuery();
			if (rs.next())
			{
				sValue.value=rs.getString(1);
				rs.close();
				ps.close();
				stat.close();
				return true;
			}
			rs.close();
			ps.close();
			ps=null;
			if (!bCreateData) {
				stat.close();
				return false;
			}
			sSqlText="insert into ";
			sSqlText+=sApplicationName;
			sSqlText+="(keyname,value,description,classname) values(?,?,?,?)";
			ps=db_.prepareStatement(sSqlText);
			ps.setString(1, sKeyName);
			ps.setString(2, sValue.value);
			ps.setString(3, sDescription);
			// An absent class name is stored as an empty string, which the select's "classname=''"
			// branch matches on later reads.
			if (sClassName!=null && sClassName.length()>0) {
				ps.setString(4, sClassName);
			} else ps.setString(4, "");
			int result=ps.executeUpdate();
			ps.close();
			stat.close();
			if (result<=0) return false;
		}catch ( SQLException e ) {
			if (ps!=null) try {
				ps.close();
				ps=null;
			} catch (SQLException e1) {
				ps=null;
			}
			if (stat!=null) try {
				stat.close();
				stat=null;
			} catch (SQLException e1) {
				stat=null;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The default is passed as text and the result parsed back: a default of 1 is sent as "1", and
	 * a stored "7" sets value to 7.
	 */
	public boolean getValue(String sApplicationName,String sKeyName,ValueInteger nValue,String sDescription,String sClassName,boolean bCreateTable,boolean bCreateData) {
		ValueString sValue=new ValueString(nValue.value.toString());
		if (this.getValue(sApplicationName, sKeyName, sValue, sDescription, sClassName, bCreateTable, bCreateData)) {
			nValue.value=Integer.parseInt(sValue.value);
			return true;
		}
		else return false;
	}
	
	public boolean getValue(String sApplicationName,String sKeyName,ValueDouble dValue,String sDescription,String sClassName,boolean bCreateTable,boolean bCreateData) {
		ValueString sValue=new ValueString(dValue.value.toString());
		if (this.getValue(sApplicationName, sKeyName, sValue, sDescription, sClassName, bCreateTable, bCreateData)) {
			dValue.value=Double.parseDouble(sValue.value);
			return true;
		}
		else return false;
	}
	
	/**
	 * Loads every row of the given class into ValuesMap, then inserts only entries still marked
	 * new. A loaded row replaces the caller's entry with the same key, so keys already in the
	 * table are never inserted again. Loaded entries have a null description.
	 */
	public boolean getValue(String sApplicationName,Map<String,ValueInfo> ValuesMap,String sClassName,boolean bCreateTable,boolean bCreateData) {
		if (!Init()) return false;
		Statement stat=null;
		ResultSet rs=null;
		PreparedStatement ps=null;
		try {
			stat=db_.createStatement();
			if (bCreateTable) {
				String sSqlText="create table if not exists ";
				sSqlText+=sApplicationName;
				sSqlText+="(keyname nvarchar(64) not null,value text,description text,classname nvarchar(64),primary key(keyname,classname))";
				int result=stat.executeUpdate(sSqlText);
				if (result<0) {
					stat.close();
					return false;
				}
			}
			String sSqlText="select keyname,value from ";
			sSqlText+=sApplicationName;
			if (sClassName!=null && sClassName.length()>0) {
				sSqlText+=" where classname=?";
			} else sSqlText+=" where classname is null or classname=''";
			ps=db_.prepareStatement(sSqlText);
			if (sClassName!=null && sClassName.length()>0) ps.setString(1, sClassName);
			rs=ps.executeQuery();
			while (rs.next()){
				ValuesMap.put(rs.getString(1), new ValueInfo(rs.getString(2)));
			}
			rs.close();
			ps.close();
			ps=null;
			// After loading, false is returned when bCreateData is off, even though the map was
			// filled.
			if (!bCreateData) {
				stat.close();
				return false;
			}
			// Batches are flushed every 10000 rows: 25000 new entries run at 10000 and 20000, and
			// the final executeBatch sends the remaining 5000.
			final int nBatchSize=10000;
			int nCount=0;
			sSqlText="insert into "+sApplicationName+"(keyname,value,description,classname) values(?,?,?,?);";
			ps=db_.prepareStatement(sSqlText);
			Iterator<Map.Entry<String, ValueInfo>> iterator = ValuesMap.entrySet().iterator();
            while(iterator.hasNext()){
            	Map.Entry<String, ValueInfo> v= iterator.next();
        		if (v.getValue().bNew) {
        			ps.setString(1, v.getKey());
        			ps.setString(2, v.getValue().sValue);
        			ps.setString(3, v.getValue().sDescription);
        			if (sClassName!=null && sClassName.length()>0) {
        				ps.setString(4, sClassName);
        			} else ps.setString(4, "");
        			ps.addBatch();
        			nCount++;
        			if (nCount%nBatchSize==0) {
        				ps.executeBatch();
        			}
        		}
            }
			ps.executeBatch();
			ps.close();
			stat.close();
		}catch ( SQLException e ) {
			if (rs!=null) try {
				rs.close();
				rs=null;
			} catch (SQLException e1) {
				rs=null;
			}
			if (ps!=null) try {
				ps.close();
				ps=null;
			} catch (SQLException e1) {
				ps=null;
			}
			if (stat!=null) try {
				stat.close();
				stat=null;
			} catch (SQLException e1) {
				stat=null;
			}
			return false;
		}
		return true;
	}
	
}
