package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * This class looks up the port of a DB2 service name in the services file
 * 
 */
public class GetDB2PortMethod implements JavascriptMethod {
	
	/**
	 * A shared factory that hands out a new instance on each createInstance call.
	 */
	public static final GetDB2PortMethodFactory FACTORY = new GetDB2PortMethodFactory();
	
	private static final String SERVICES_FILENAME = "/etc/services";
	
	public static class GetDB2PortMethodFactory implements JavascriptMethod.JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetDB2PortMethod();
		}
	}
	
	/**
	 * Parse the line passed in to find tcpipService. Match service classes as specified by tcpipClass.
	 * Return the port number of the service or -1 if not found.
	 * 
	 * @param line line of the services file
	 * @param tcpipService service name to match
	 * @param tcpipClass service class to match
	 * @return matching port or -1 if no match
	 */
	private static int parseServicesLine(String line, String tcpipService, String tcpipClass)
	{
			StringTokenizer st;
			String name = null;
			String portValue = null;
			String classValue = null;

			// Slash and '#' are delimiters as well as whitespace. For example, "db2c_db2inst1
			// 50000/tcp  # DB2" splits into name "db2c_db2inst1", port "50000" and class "tcp".
			st = new StringTokenizer(line, " \t/#");
			if (!st.hasMoreTokens()) return -1;
			name = st.nextToken().trim();
			if (!st.hasMoreTokens()) return -1;
			portValue = st.nextToken().trim();
			if (!st.hasMoreTokens()) return -1;
			classValue = st.nextToken().trim();
			// Lines with fewer than three tokens, or with a class that differs exactly, including
			// by case, give -1.
			if (!classValue.equals(tcpipClass)) return -1;
			if (name.equals(tcpipService))
			{
				try {
					return Integer.parseInt(portValue);
				}
				catch (NumberFormatException nfe) {
					// A port that is not numeric counts as no match, so the caller keeps scanning.
					return -1;
				}
			}
			return -1;
	}

	/**
	 * Match tcpipService and tcpipClass in the services file of a host.
	 * 
	 * @param tcpipService service name to match
	 * @param tcpipClass service class to match
	 * @return the port number of the servicename or -1 to indicate an error
	 */
	public static int getServiceByName(String tcpipService, String tcpipClass) {
			int port = -1;
			BufferedReader br = null;
			try {
				String filename;
				// default services file location
				if ( isWindows() ){
					// On Windows, backslashes in WINDIR become forward slashes, so "C:\Windows"
					// gives "C:/Windows/system32/drivers/etc/services".
					filename = System.getenv("WINDIR").replaceAll("\\\\", "/");
					filename = filename + "/system32/drivers" + SERVICES_FILENAME;
				} else {
					filename = SERVICES_FILENAME;
				}
					br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
					String line = null;
					// Scanning stops at the first matching line. Empty lines and lines starting
					// with '#' are skipped.
					while (((line = br.readLine()) != null) && (port == -1)) {
						if ((line.length() == 0) || (line.charAt(0) == '#'))
							continue;
						port = parseServicesLine(line, tcpipService, tcpipClass);
					}
					br.close();
			}
			catch (IOException ioe) {
				// An unreadable services file returns -1, the same value as "not found".
				return -1;
			}
			return port;
	}
	
	private static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.indexOf("win") >= 0;
    }
	
	/* (non-Javadoc)
	 * @see com.ibm.launchpad.bpm.tools.JavascriptMethod#execute(java.lang.Object)
	 */
	public Object execute(Object input) {

		JSONObject executionInfo = (JSONObject) input;
		
		if (null == executionInfo) {
			throw new IllegalArgumentException("No executionInfo was provided");
		}
		
		String servicename = (String) executionInfo.get("servicename");
		
		if (null != servicename && servicename.trim().length() >= 1) {
			int portResult = getServiceByName(servicename, "tcp");
			// Both "not found" (-1) and a port of 0 fall back to 50000.
			if( -1 == portResult || 0 == portResult){
				portResult = 50000; // default to DB2 port
			}
			return portResult;
		} 
		throw new IllegalArgumentException("No servicename was provided");
	}
}
