/*
 * Tests whether a database described by JSON input can be reached and already holds the LSW_SYSTEM
 * table. Blank required parameters throw IllegalArgumentException before any connection is tried;
 * dbType then selects a URL template, driver class and probe query from three static maps.
 * Failures while loading the driver, connecting or querying are printed and swallowed, so the
 * caller gets false or default flags instead of an exception. For the "DB2" type it also reports
 * the smallest buffer-pool page size and whether the user is listed with DBADMAUTH = 'Y'.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;

public class DatabaseCheckMethod implements JavascriptMethod {

    public static final String COPYRIGHT = "(C) Copyright Example Vendor 2011, 2012.";
    /**
     * In seconds, the unit DriverManager.setLoginTimeout takes.
     */
    private static final int LOGIN_TIMEOUT = 10;
    private static final String pageSizeQuery = "SELECT pagesize FROM SYSCAT.BUFFERPOOLS";
    /**
     * The user name is bound to the placeholder and uppercased in SQL, so "bpmuser" and "BPMUSER"
     * match the same grantee row.
     */
    private static final String dbadmQueryTemplate = "SELECT DISTINCT GRANTEE FROM SYSCAT.DBAUTH WHERE DBADMAUTH = 'Y' AND GRANTEE = UPPER(?)";
    
    private static final String integratedSecurity = ";integratedSecurity=true";
    /**
     * All three maps are keyed by the exact dbType strings, and the lookup is case-sensitive; a
     * dbType outside these keys has no template, so MessageFormat.format throws
     * NullPointerException before any connection is attempted.
     */
    private static final HashMap<String, String> urls = new HashMap<String, String>();
    private static final HashMap<String, String> drivers = new HashMap<String, String>();
    private static final HashMap<String, String> sqls = new HashMap<String, String>();

    static {
        // With host "dbhost", port "50000" and name "BPMDB", the three placeholders become those
        // values in order; the port arrives as a String, so MessageFormat does not group its
        // digits as it would for a number (50,000).
        urls.put("DB2", "jdbc:db2://{0}:{1}/{2}"); 
        urls.put("MSSQL", "jdbc:sqlserver://{0}:{1};databaseName={2};");
        urls.put("Oracle", "jdbc:oracle:thin:@//{0}:{1}/{2}");
        
        drivers.put("DB2", "com.ibm.db2.jcc.DB2Driver");
        drivers.put("MSSQL", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        drivers.put("Oracle", "oracle.jdbc.OracleDriver");
        
        // Each probe query returns a row only when the LSW_SYSTEM table exists, and hasTables is
        // set from whether a first row is present.
        sqls.put("DB2", "select tabname from syscat.tables where tabname='LSW_SYSTEM'");
        sqls.put("MSSQL", "select name from SysObjects where name='LSW_SYSTEM'");
        sqls.put("Oracle", "select table_name from user_tables where table_name='LSW_SYSTEM'");
    }
	public static final String KEY_dbType = "dbType";
	public static final String KEY_dbHost = "dbHost";
	public static final String KEY_dbPort = "dbPort";
	public static final String KEY_dbName = "dbName";
	public static final String KEY_dbWinAuth = "dbWinAuth";
	public static final String KEY_dbUser = "dbUser";
	public static final String KEY_dbPass = "dbPass";

	public static final DatabaseCheckMethodFactory FACTORY = new DatabaseCheckMethodFactory();

    public static class DatabaseCheckMethodFactory implements JavascriptMethodFactory {
        @Override
        public JavascriptMethod createInstance() {
            return new DatabaseCheckMethod();
        }
    }

   
    
    /**
     * Checks the database
     * @param input  JSONObject with 7 property values:
     * dbType (DB2, MSSQL, Oracle)
     * dbHost (hostname or ip)
     * dbPort 
     * dbName
     * dbWinAuth (boolean)
     * dbUser
     * dbPass
     * 
     * @return JSONObject containing doesExist (boolean) and hasTables(boolean) properties,
     * and for DB2 also pageSize (int) and isDbAdm (boolean)
     * @throws IOException 
     */
    @Override
    public Object execute(Object input) throws IOException {
    	boolean doesExist = false;
    	boolean hasTables = false;
    	// MAX_VALUE lets the first buffer-pool row win the Math.min below; it stays MAX_VALUE if
    	// the query returns no rows or fails.
    	int pageSize = Integer.MAX_VALUE;
    	boolean isDbAdm = false;
    	JSONObject executionInfo = (JSONObject) input;
    	//
    	// Check parameters
    	//
    	if (null == executionInfo) {
    		throw new IllegalArgumentException("No executionInfo was provided");
    	}
    	String dbType = (String) executionInfo.get(KEY_dbType);
    	if (null == dbType || dbType.trim().length() < 1) {
    		throw new IllegalArgumentException("No dbType was provided");
    	}
    	String dbHost = (String) executionInfo.get(KEY_dbHost);
    	if (null == dbHost || dbHost.trim().length() < 1) {
    		throw new IllegalArgumentException("No dbHost was provided");
    	}
    	String dbPort = (String) executionInfo.get(KEY_dbPort);
    	if (null == dbPort || dbPort.trim().length() < 1) {
    		throw new IllegalArgumentException("No dbPort was provided");
    	}
    	String dbName = (String) executionInfo.get(KEY_dbName);
    	if (null == dbName || dbName.trim().length() < 1) {
    		throw new IllegalArgumentException("No dbName was provided");
    	}

    	// dbWinAuth is not used for dbType=DB2 and dbType=Oracle
    	boolean winAuth = false;
    	if ("MSSQL".equals(dbType)) {
    		// Only a JSON boolean true turns on integrated security; a string "true" does not.
    		winAuth = Boolean.TRUE.equals(executionInfo.get(KEY_dbWinAuth));
    	}

    	// dbUser required only for non windows auth (i.e. always for dbType=DB2 and dbType=Oracle)
    	String dbUser = (String) executionInfo.get(KEY_dbUser);
    	// With winAuth on, user and password may be absent, because the connection then relies on
    	// the integratedSecurity URL suffix alone.
    	if (!winAuth && (null == dbUser || dbUser.trim().length() < 1)) {
    		throw new IllegalArgumentException("No dbUser was provided");
    	}

    	// dbPass required only for non windows auth (i.e. always for dbType=DB2 and dbType=Oracle)		
    	String dbPass = (String) executionInfo.get(KEY_dbPass);
    	if (!winAuth && (null == dbPass || dbPass.trim().length() < 1)) {
    		throw new IllegalArgumentException("No dbPass was provided");
    	}
    	//
    	//  Check the connection, the dbType determines which JDBC connection settings are needed
    	//
    	String urlPattern = urls.get(dbType);    	
    	String url = MessageFormat.format(urlPattern, dbHost, dbPort, dbName);
    	String driver = drivers.get(dbType);
    	
        Connection connection = null;
        
        try {
	        // Loading the driver class by name registers it with DriverManager; a missing driver
	        // lands in the catch below and leaves doesExist false.
	        Class.forName(driver);
	       
	        // This timeout is a JVM-wide DriverManager setting, not one limited to this
	        // connection.
	        DriverManager.setLoginTimeout(LOGIN_TIMEOUT);
	       
	        connection = winAuth ?  DriverManager.getConnection(url + integratedSecurity) : DriverManager.getConnection(url, dbUser, dbPass);            
            doesExist = (connection != null);

            if(doesExist) {                
                Statement statement = connection.createStatement();
                
                //
                // The connection was good, check whether the LSW_SYSTEM table exists.                
                //
                ResultSet rs = statement.executeQuery(sqls.get(dbType));
                hasTables = rs.next();
                
                if(dbType.equals("DB2")) {
                    //
                    // The connection was good, get the smallest page size of the buffer pools
                    //
                    rs = statement.executeQuery(pageSizeQuery);
                    
                    while(rs.next()) {
                        pageSize = Math.min(pageSize, rs.getInt(1));
                    }
                    
                    // 
                    // The connection was good, determine if the user has database administrator authority
                    //
                    PreparedStatement dbadmStatement = connection.prepareStatement(dbadmQueryTemplate);
                    // For the "DB2" type winAuth is always false, so dbUser has already been
                    // checked to be non-blank.
                    dbadmStatement.setString(1, dbUser);
                    
                    rs = dbadmStatement.executeQuery();
                    
                    if(rs.next()) {
                        isDbAdm = true;
                    }
                }
            }
        } catch (Exception e){                    
            // Flags keep whatever values were set before the failure; for example, an error in the
            // DBADMAUTH query leaves doesExist and hasTables true, pageSize already computed and
            // isDbAdm false.
            e.printStackTrace();
        }
        finally {
        	// Closing is attempted only for an opened connection, and a close failure is printed
        	// rather than thrown.
        	if (connection != null) 
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
        }
    	//
    	// Build the JSON output to return to the caller
    	//
        JSONObject data = new JSONObject();
        data.put("doesExist", doesExist);
        data.put("hasTables", hasTables);        
        // pageSize and isDbAdm appear only for the "DB2" type; other types get just the two
        // existence flags.
        if(dbType.equals("DB2")) {
            data.put("pageSize", pageSize);
            data.put("isDbAdm", isDbAdm);
        }
        return data;
    }
}
