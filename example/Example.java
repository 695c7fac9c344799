/*
 * Gets the shared configServer and points it at a database path. Under table Demo and class net,
 * it reads or creates one integer key and a two-entry section, then updates one key and removes
 * another. Each boolean result is printed.
 */
import java.util.LinkedHashMap;
import java.util.Map;

import tab.configServer;
import tab.configServer.ValueInfo;
import tab.configServer.ValueInteger;

// Goes once through configServer's calls on the database file given as the first argument.
public class Example {
	public static void main(String[] args) throws Exception {
		configServer cs=configServer.getInstance();
		// A missing first argument throws ArrayIndexOutOfBoundsException here, before configServer
		// is pointed at any file.
		cs.setDatabasePath(args[0]);
		System.out.println("getHostId: "+cs.getHostId());

		// 8080 goes in as the default, and the line after the call prints whatever port.value
		// holds once getValue returns.
		ValueInteger port=new ValueInteger(8080);
		boolean b=cs.getValue("Demo", "port", port, "listening port", "net", true, true);
		System.out.println("getValue port: "+b+", value "+port.value);

		// LinkedHashMap keeps insertion order, so the printout lists entries in the order they
		// were put.
		Map<String,ValueInfo> section=new LinkedHashMap<String,ValueInfo>();
		section.put("timeout", new ValueInfo("30", "seconds before giving up"));
		b=cs.getValue("Demo", section, "net", true, true);
		System.out.print("getValue section net: "+b);
		for (Map.Entry<String,ValueInfo> e : section.entrySet()) System.out.print(", "+e.getKey()+"="+e.getValue().sValue);
		System.out.println();

		System.out.println("setValue port 9090: "+cs.setValue("Demo", "port", 9090, "net"));
		System.out.println("remove timeout: "+cs.remove("Demo", "timeout", "net"));
		cs.clear();
	}
}
