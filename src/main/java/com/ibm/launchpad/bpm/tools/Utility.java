package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains some utility methods
 */

public class Utility implements Constants {

	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011, 2012";
	
	public static final String DEBUG_ENV_FLAG = "ibm.bpm.enable.launchpad.javascriptbridge.tracing";
	/**
	 * Debugging messages are only printed if the debug variable is set to true
	 */
	public static boolean debug = Boolean.parseBoolean(System.getProperty(DEBUG_ENV_FLAG, "true"));

	/**
	 * Logs an issue to the issues JSONObject The issue will be a JSONObject
	 * containing:
	 * 
	 * id: <the id of the prompt> type: <the type of the message> value: <the
	 * message> timestamp: <the timestamp in string format>
	 * 
	 * The new issue is then added to the JSONArray
	 * 
	 * @param id
	 * @param type
	 * @param value
	 * @param issues
	 */
	public static void logIssue(String id, String type, String value,
			JSONArray issues) {
		Date date = new Date();
		Timestamp now = new Timestamp(date.getTime());
		JSONObject issueObject = new JSONObject();
		issueObject.put(ISSUE_KEY_ID, id);
		issueObject.put(ISSUE_KEY_TYPE, type);
		issueObject.put(ISSUE_KEY_VALUE, value);
		issueObject.put(ISSUE_TIMESTAMP, now.toString());
		issues.add(issueObject);
		if (debug) {
			debug("===>LOGISSUE===> " + issueObject.toString());
		}

	}

	public static void logThrowable(String id, Throwable thr, JSONArray issues) {
		logIssue(id, ISSUE_TYPE_EXCEPTION, throwableStackTraceToSingleString(thr),
				issues);
	}

	public static String throwableStackTraceToSingleString(Throwable thr) {
		String nl = System.getProperty(SYSTEM_PROP_LINE_SEPARATOR);
		StringBuffer sb = new StringBuffer();

		sb.append(thr.getClass().getName() + ":" + thr.getMessage() + nl);
		for (StackTraceElement se : thr.getStackTrace()) {
			sb.append("   " + se);
			sb.append(nl);
		}
		return sb.toString();
	}

	/**
	 * Checks to see if a URL is reachable
	 */
	public static boolean isReachable(URL url) {
		boolean reachable = false;
		if (!isLocalFile(url)) {
			try {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(TIME_OUT);
				connection.connect();
				InputStream inp = connection.getInputStream();
				inp.close();
				reachable = true;
			} catch (MalformedURLException e) {
				reachable = false;
			} catch (IOException e) {
				reachable = false;
			} catch (Exception e) {
				reachable = false;
			}
		}
		return reachable;
	}

	/**
	 * Determines if the file is considered a local file.
	 * 
	 * @param url
	 * @return boolean
	 */

	public static boolean isLocalFile(URL url) {
		String scheme = url.getProtocol();
		return PROTOCOL_FILE.equalsIgnoreCase(scheme) && !hasHost(url);
	}

	public static boolean isRelativePath(String path) {
		boolean isRelativePath = false;
		try {
			new URL(path);
		} catch (MalformedURLException e) {
			// if the path starts with ".", then it should be treated as a
			// relative path. Otherwise it is just invalid.
			if (path.startsWith(".")) {
				isRelativePath = true;
			}
		}

		return isRelativePath;
	}

	public static String makeFixedPath(String relativePath,
			String fixedDirectory) {
		String separator = "";
		if (!fixedDirectory.endsWith("/") && !fixedDirectory.endsWith("\\")) {
			separator = "/";
		}
		return fixedDirectory + separator + relativePath;
	}

	/**
	 * Utility method to determine if the specified file URL has a host part
	 * 
	 * @return true if it has a host part otherwise false
	 */
	public static boolean hasHost(URL url) {
		String host = url.getHost();
		return host != null && !"".equals(host);
	}

	public static void debug(String string) {
		if (debug) {
			System.out.println("DEBUG: " + string);
		}
	}

	/**
	 * Closes the streams of a process whose output has been read, and ends the process if it
	 * still runs.
	 */
	public static void release(Process proc) {
		try {
			proc.getInputStream().close();
			proc.getOutputStream().close();
			proc.getErrorStream().close();
		} catch (IOException e) {
			debug(e);
		}
		proc.destroy();
	}

	public static void debug(Throwable thr) {
		if (debug) {
			debug(thr.getMessage());
			debug(throwableStackTraceToSingleString(thr));
		}
	}

	/**
	 * This method is used to remove any duplicates (by id) from the JSON fixes
	 * @param fixes
	 * @return
	 */
	public static JSONArray removeDuplicateFixes(JSONArray fixes) { 
		ArrayList<String> fixList = new ArrayList<String>(fixes.size());
		JSONArray strippedFixes = new JSONArray(); 
		Iterator<JSONObject> i = fixes.iterator();
		while (i.hasNext()) { 
			JSONObject j = i.next();
			String id = (String) j.get("id");
			if (!fixList.contains(id)) { 
				strippedFixes.add(j);
				fixList.add(id); 
			}
			else { 
				debug("removeDuplicateFixes() - stripping out duplicate id=" + id);
			}
		}
		return strippedFixes; 
	}
	
	//Determine if this is running in a Windows Environment
	public static boolean isWindows() {
		 
		String os = System.getProperty(SYSTEM_PROP_OS_NAME).toLowerCase();
		if ( os != null ) { 
			return (os.indexOf(SYSTEM_PROP_VAL_WIN) >= 0);
		}
		else { 
			return false ; 
		}
	}
	
	/**
	 * This method will return a scanned listing of all files found in the filesystem
	 * starting from the given directory
	 */
	private static List<File> getFileListing(File aStartingDir, FileFilter fileFilter) throws FileNotFoundException {
		List<File> result = new ArrayList<File>(); 
		
		File[] filesAndDirs = aStartingDir.listFiles();
		File[] filteredFiles = aStartingDir.listFiles(fileFilter); 
		// directories that cannot be listed are skipped
		if (filesAndDirs == null || filteredFiles == null) {
			return result;
		}
		
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		List<File> filteredFilesList = Arrays.asList(filteredFiles);
		result.addAll(filteredFilesList);
		for(File file: filesDirs) {
			
			if(!file.isFile()){
				//must be a directory
				//recursive call!
				List<File> recList = getFileListing(file, fileFilter);
				result.addAll(recList);
			}
		}
		return result;
	}
	
	public static List<File> listFiles(File aStartingDir, FileFilter fileFilter) throws FileNotFoundException {
		List<File> result = new ArrayList<File>(); 
		if(null != aStartingDir){
			if((aStartingDir.exists()) && (aStartingDir.isDirectory()) && (aStartingDir.canRead())){
				result = getFileListing(aStartingDir, fileFilter);
			}
		}
		return result;
	}

	public static InputStream getInputStream(URL theURL, JSONArray issues) throws Exception { 
		InputStream inputStream = null;
		try { 
    		URLConnection conn = theURL.openConnection();
    		
    		if (!Utility.isLocalFile(theURL)) {
    			conn.setConnectTimeout(TIME_OUT);
    			conn.setReadTimeout(TIME_OUT);
    		}		
    		inputStream = conn.getInputStream();
		}
		catch (Exception exc) { 
			Utility.logIssue(MSGID_EXC_GET_INPUT_STREAM,ISSUE_TYPE_EXCEPTION, theURL.toString(), issues);
			Utility.logThrowable(MSGID_EXC_GET_INPUT_STREAM, exc, issues);
			throw exc;
		}
		return inputStream; 
	}	

	public static boolean isValidURL(String theString) { 
		boolean isValidURL = true;
		try { 
			new URL(theString); 
		}
		catch (MalformedURLException e1) {
			isValidURL=false;
		}
		return isValidURL;
	}	
	
	// Checks to see if the local repository is on a file system that
	// is accessible.
	public static boolean isLocalRepositoryAccessible(URL f) { 
		boolean canAccess=false; 
		
		String localRepositoryConfigFile = null; 
		String localRepositoryFile = null; 
		
        if (f.getFile().endsWith("/")) { 
        	localRepositoryConfigFile = f.getFile()+FILE_REPOSITORY_CONFIG;
        	localRepositoryFile = f.getFile()+FILE_REPOSITORY_XML;
        }
        else { 
        	localRepositoryConfigFile = f.getFile()+"/"+FILE_REPOSITORY_CONFIG;
        	localRepositoryFile = f.getFile()+"/"+FILE_REPOSITORY_XML;
        }
        
        if (isLocalFileAccessible(new File(f.getFile()))) { 
        	if ((isLocalFileAccessible(new File(localRepositoryConfigFile)))||
	        	(isLocalFileAccessible(new File(localRepositoryFile)))){
	        		canAccess=true;
	        }
        }
    	
    	return canAccess; 
    }

	public static boolean isLocalFileAccessible(File f) { 
		boolean canAccess=false; 
		if (f.exists()) { 
			if (f.canRead()) { 
				canAccess=true; 
			}
		}
    	return canAccess;     	
	}
	
	public static JSONArray stripLowerLevelFixPacks(JSONArray fixpacks) {
		JSONArray strippedFixes = new JSONArray();
		Iterator<JSONObject> i = fixpacks.iterator();
		while (i.hasNext()) { 
			JSONObject currObj = i.next();
			
			String id = (String)currObj.get("id");
			JSONObject objFromStrippedFixes = getFirstObjectForKey("id",id,strippedFixes);
			if(null != objFromStrippedFixes){
				//We found a match
				//Compare versions and make sure we flush out older ones
				String version = (String)currObj.get("version");
				String existingVersion = (String)objFromStrippedFixes.get("version");
				
				Version vVersion = new Version(version);
				Version vExistingVersion = new Version(existingVersion);
				if(vVersion.compare(vVersion, vExistingVersion) > 0){
					//Remove the older version
					strippedFixes.remove(objFromStrippedFixes);
					//Add the new version
					strippedFixes.add(currObj);
				}
			} else{
				strippedFixes.add(currObj);
			}
		}
		return strippedFixes;
	}
	
	/**
	 * Will iterate through <code>array</code>, looking for the first JSONObject entry which
	 * contains <code>key</code> and whose value for that <code>key</code> is equal to <code>value</code>.
	 * @param key is the String key to search for
	 * @param value is the String value to match
	 * @param array is the JSONArray to search through
	 * @return the JSONObject from the array which is the first entry containing a match for 
	 * <code>key</code>/<code>value</code>. If no match is found, then null is 
	 * returned.
	 */
	private static JSONObject getFirstObjectForKey(String key, String value, JSONArray array){
		Iterator<JSONObject> iter = array.iterator();
		while(iter.hasNext()){
			JSONObject obj = iter.next();
			if(null != obj){
				if(obj.containsKey(key)){
					if(obj.get(key).equals(value)){
						return obj;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * This method is use to remove a given prefix from given string.
	 * @param String string - The string from which prefix is needed to be removed.
	 * @param String prefix - the prefix to remove.
	 */
	public static String removePrefix(String string, String prefix){
		if(string.toUpperCase().startsWith(prefix.toUpperCase())){
			return string.substring(prefix.length(), string.length());
		}else{
			return string;
		}
	}

	public static void cleanseJSONFile(String requestFilePath) throws IOException {
		String[] keysToBlankOut = new String[] {"dbPass", "password", "password"};
	    	File requestFile = new File(requestFilePath);
	    	InputStreamReader isr = new InputStreamReader(new FileInputStream(requestFile), CHARSET_UTF8);
	    	JSONObject request;
	    	try {
	    		request = JSONObject.parse(isr);
	    	} finally {
	    		isr.close();
	    	}
	    	Object obj = request.get("data");
	    	if(null == obj){
	    		return;
	    	}
	    	if(!(obj instanceof JSONObject)){
	    		return;
	    	}
	    	JSONObject requestData = (JSONObject)obj;
	    	boolean needsUpdating = false;
	    	for(int i = 0; i < keysToBlankOut.length; i++){
	    		if(requestData.containsKey(keysToBlankOut[i])){
	    			requestData.put(keysToBlankOut[i], "********");
	    			needsUpdating = true;
	    		}
	    	}
	    	if(!needsUpdating){
	    		return;
	    	}
	    	//If we made changes above, then we need to write a new file
	    	requestFile.createNewFile();
	    	FileOutputStream fos = new FileOutputStream(requestFile);
	    	try {
	    		fos.write(request.serialize().getBytes(CHARSET_UTF8));
	    	} finally {
	    		fos.close();
	    	}
	}
	
	
	public static final String[] SUPPORTED_URLPROTOCOLS = new String[] {"http","https","ftp","file","jar"};
	
	public static String defaultToFileProtocol(String theString) {
		for (int i=0;i< SUPPORTED_URLPROTOCOLS.length;i++) { 
			if (theString.toUpperCase().startsWith(SUPPORTED_URLPROTOCOLS[i].toUpperCase()+":")) { 
				return theString;
			}
		}
		return URL_TYPE_FILE+theString; 
	}	

	
}
