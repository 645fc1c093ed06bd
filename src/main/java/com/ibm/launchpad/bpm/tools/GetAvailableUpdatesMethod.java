/*
 * Finds the newest applicable launchpad update across the configured repositories and returns it
 * as JSON. execute checks three required parameters and works out the installed launchpad version
 * from a cached lpversion.json or else from the launchpad id. It builds the repository map from
 * the updates properties file and falls back to launchpadUpdateSite when that file is missing or
 * lists no launchpad entries. iterateLaunchpadMap reads each repository's updates.pkg through
 * parsePKGFile and keeps only versions whose leading parts match the installed one and that
 * VersionStringComparator ranks above the best so far. It also checks that the referenced package
 * is reachable, and problems from each step go into an issue array sorted by timestamp before it
 * is returned.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class GetAvailableUpdatesMethod extends AbstractFixUpdate implements
		JavascriptMethod, Constants {
	public static final String COPYRIGHT = "(C) Copyright Example Vendor 2011.";
	public static final GetAvailableUpdatesMethodFactory FACTORY = new GetAvailableUpdatesMethodFactory();
	/**
	 * The number of leading version parts that must match exactly for an update to be applicable;
	 * for example 1.2.3.4.5 may replace 1.2.3.4.1 but not 1.2.4.0.9.
	 */
	public static final int LAUNCHPAD_BASEVERSION_LENGTH=4;
	public static final String LAUNCHPAD_PKGURL="pkgUrl";
	public static final String LAUNCHPAD_PKGDEFINITION="pkgDef";
	public static final String LAUNCHPAD_URL="url";
	public static final String LAUNCHPAD_VERSION="version";
	
	String launchpadUpdateSiteStr=null;

	/**
	 * execute replaces this array on every call and passes it to iterateLaunchpadMap, so issues
	 * logged there and those logged here by baseDirExists end up in the same array.
	 */
	JSONArray _issues = null;



	public static class GetAvailableUpdatesMethodFactory implements
			JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetAvailableUpdatesMethod();
		}
	}

	/**
	 * Splits each version on runs of non-alphanumeric characters and compares the parts in order:
	 * numbers numerically, and a non-numeric part above any number, with equal values falling back
	 * to string comparison. A version that is a prefix of the other is older, so
	 * compare("1.2","1.2.1") is -1, while compare("1.10","1.9") is positive. A null version sorts
	 * before any string.
	 */
	private static class VersionStringComparator implements Comparator<String> {

		public int compare(String s1, String s2) 
		{   if (s1 == null && s2 == null){
				return 0;
			}else if(s1 == null) {
		    	return -1;
		    }else if(s2 == null) {
		    	return 1;
		    }
		    String versionRegex = "[^a-zA-Z0-9]+";
			String[] version1 = s1.split( versionRegex );
		    String[] version2 = s2.split( versionRegex );

		    int maxVersionLength = Math.min(version1.length, version2.length);
		    // The loop runs one step past the shorter length so the length checks below can decide
		    // the prefix case; at that step one of them always returns before any array is read.
		    for( int ii = 0; ii <= maxVersionLength; ++ii )
		    {
		    	if( ii == version1.length )
		    	{
		    		return ii == version2.length ? 0 : -1;  // -1 means version2 is later.
		    	}
		    	if( ii == version2.length )
		    		return 1;  // 1 means version1 is later.
		    	
		    	int lhs, rhs;
		    	try {
		    		lhs = Integer.parseInt( version1[ii] );
		    	}catch(Exception x) {
		    		lhs = Integer.MAX_VALUE;
		    	}
		    	try {
		    		rhs = Integer.parseInt( version2[ii] );
		    	}catch(Exception x) {
		    		rhs = Integer.MAX_VALUE;
		    	}
		    	
		    	// non-numeric parts count as Integer.MAX_VALUE
		    	if (lhs != rhs)
		    	{
		    		// Only the sign matters here; iterateLaunchpadMap counts any result of 1 or
		    		// more as newer.
		    		return lhs - rhs;	
		    	}	    	
		    	int result = version1[ii].compareTo( version2[ii] );
		    	if( result != 0 ) return result;
		    }
		    
		    return 0;
		}
	}
	
	
	public String getVersion(String pkgFile) throws IOException{
		 BufferedReader bf  = new BufferedReader (new FileReader(pkgFile)) ;

		 return getVersion(bf);
	}
	/**
	 * Returns the second token of the first line whose text, from "version" up to the next comma,
	 * splits on ':' into exactly two tokens, with quotes and spaces removed. For example
	 * {"version": "1.2.3.4.5", ...} gives 1.2.3.4.5. A value that itself contains ':' gives three
	 * tokens and the line is skipped, and "" is returned when no line qualifies.
	 */
	public String getVersion(BufferedReader bf) throws IOException{
		String version ="";
		 String line;
		 
			while ((line = bf.readLine()) != null){
					int versionIdx=  (line.indexOf(LAUNCHPAD_VERSION));
					if (versionIdx >-1){
						 
						int nextComma=line.indexOf(",", versionIdx);
						String currentLine=line;
						if(nextComma!=-1){
							currentLine=line.substring(versionIdx, nextComma);
						}
						 StringTokenizer tokenizer = new StringTokenizer(currentLine,":");
						  if (tokenizer.countTokens()!=2){
							  continue;
						 }else{
		                       		tokenizer.nextToken(); // get rid of first portion

		                                 String value = tokenizer.nextToken();
		                                 version= value.replaceAll("\"","");
		                                 version = version.replaceAll(" ","");
		                                 break;
                                }
					     
						
					}
		 
			 
			}
			bf.close();
		 return version;
	}
	/**
	 * TIME_OUT bounds both connecting and reading, so a remote version file that does not respond
	 * cannot hold up the caller indefinitely.
	 */
	public String getVersion(URL pkgFile) throws IOException{
		URLConnection conn = pkgFile.openConnection();
	    conn.setConnectTimeout(TIME_OUT);
	    conn.setReadTimeout(TIME_OUT);
		 BufferedReader bf = new BufferedReader( new InputStreamReader(conn.getInputStream(),CHARSET_UTF8));

		 return getVersion(bf);
		
	}

/*
 * Looks for the newest applicable launchpad update in the given repositories.
 */
	public void iterateLaunchpadMap(Iterator<?> launchpadIt,
			JSONObject launchpadFix, JSONArray issues,
			String launchpadVersionStr, boolean defaultingToLiveSite) {

		String latestPKGFile = null;
		String pkgDef = null;

		// The best version starts at the installed one and only ever rises, so the comparison
		// after the loop shows whether any repository won.
		String version = launchpadVersionStr;
		 
 
		boolean isUrl;
		VersionStringComparator comparator = new VersionStringComparator();
		
		while (launchpadIt.hasNext()) {
			isUrl = false;
			Map.Entry<?, ?> pairs = (Map.Entry<?,?>)launchpadIt.next();

		 
			String repValueOrig=(String)pairs.getValue();
			 
			String repValue =repValueOrig;
			String correctedLocation=null;
			try {

				// A repository value may name either its directory or the updates.pkg file itself;
				// "/repo/lp" becomes "/repo/lp/updates.pkg".
				if (!repValue.endsWith("updates.pkg")) {
					repValue += "/updates.pkg";
				}
				Utility.debug("Checking update repository file: "+ repValue);
				InputStream inputStream = null;
				// A string that is not a valid URL is opened as a local path. In both branches
				// correctedLocation holds a URL form of the pkg location, which is later used to
				// build the package path.
				if (!Utility.isValidURL(repValue)) {
				 
					inputStream = new FileInputStream(repValue);
					correctedLocation=new File(repValue).toURL().toExternalForm();


				} else {
					// a file: URL names a local repository and is checked like a local path
					isUrl = !Utility.isLocalFile(new URL(repValue));

			 
					inputStream = Utility.getInputStream(
							new URL(repValue), issues);
					correctedLocation=new URL(repValue).toExternalForm();
			 

				}
				BufferedReader bf = new BufferedReader(
						new InputStreamReader(inputStream,CHARSET_UTF8));
				Pair<String, String> versionAndFile = this
						.parsePKGFile(bf);

				String currVersion= versionAndFile.getKey();
				

				String versionRegex = "[^a-zA-Z0-9]+";
				String[] shippedVersion = launchpadVersionStr.split( versionRegex );
			    String[] updateVersion = currVersion.split( versionRegex );
			    boolean applicable = true;

			    // Any difference in the first LAUNCHPAD_BASEVERSION_LENGTH parts makes the update
			    // not applicable, however new it is.
			    for (int i = 0; i < LAUNCHPAD_BASEVERSION_LENGTH; i++) {
			    	if (!shippedVersion[i].equals(updateVersion[i])){
			    		applicable = false;
			    		break;
			    	}
			    }
				// The pkg file must supply both version and url, and the version must be strictly
				// newer than the current best, so an equal version from a later repository is
				// ignored.
				if(currVersion!=null && (versionAndFile.getValue()!=null) 
					&& applicable && (comparator.compare(currVersion,version) >=1)){
				 
					// The package path is the pkg file's directory plus the url value; for example
					// file:/r/updates.pkg with url lp.zip gives file:/r/lp.zip.
					String theFile=correctedLocation.substring(0,correctedLocation.lastIndexOf("updates.pkg"))+versionAndFile.getValue();
					
					// Remote packages are checked with isReachable and local ones as files once
					// the file prefix is removed. An unreachable package logs a warning and skips
					// the entry, and the current best stays unchanged.
					if ((isUrl && !Utility.isReachable(new URL(theFile))) || (!isUrl && !Utility.isLocalFileAccessible(new File(Utility.removePrefix(theFile,URL_TYPE_FILE))))){
						 
						Utility.logIssue(MSGID_INVALID_REPOSITORY,ISSUE_TYPE_WARNING,LAUNCHPAD_PREFIX+pairs.getKey(),issues);
						continue;
					}
			 
					version = versionAndFile.getKey();
					// The file prefix is removed so that local results are returned as plain
					// paths.
					pkgDef=Utility.removePrefix(correctedLocation,URL_TYPE_FILE);
					latestPKGFile = Utility.removePrefix(theFile,URL_TYPE_FILE);
	 
				}
			}catch (Exception e) {
				
				String value = LAUNCHPAD_PREFIX + pairs.getKey();
				// When the pkg file is missing on the live-site fallback, it is reported as
				// unreachable if its directory cannot be reached, and as info otherwise. For a
				// configured repository it is reported as an invalid-repository warning under the
				// prefixed key.
				if (e instanceof FileNotFoundException) {
					 
					if (defaultingToLiveSite){
						
						
						if (!baseDirExists(repValue)){
							Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE, ISSUE_TYPE_WARNING, repValueOrig,
									issues);	
							
						}else{
							Utility.logIssue(MSGID_LIVE_REPOSITORY_NO_UPDATE_PKG_DETECTED, ISSUE_TYPE_INFO, repValueOrig,
									issues);
							
						}
						
					}else{
						 
						Utility.logIssue(MSGID_INVALID_REPOSITORY, ISSUE_TYPE_WARNING, value,
							issues);
					}
				} else {
					// Any other failure logs the throwable and then the same kind of repository
					// warning, so one bad entry does not stop the remaining entries from being
					// checked.
					Utility.logThrowable(MSGID_UNEXPECTED_EXCEPTION, e,
							issues);
					if (defaultingToLiveSite){
						Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE, ISSUE_TYPE_WARNING, repValueOrig,
								issues);	
						
					}else{
						Utility.logIssue(MSGID_INVALID_REPOSITORY, ISSUE_TYPE_WARNING, value,
							issues);
					}
				}
			}

		 

		}
		// If no entry beat the installed version, launchpadFix stays empty, and that empty object
		// is how the caller learns there is no update.
		if(!version.equals(launchpadVersionStr)){
			// We have a new update to launchpad
			launchpadFix.put(LAUNCHPAD_PKGURL, latestPKGFile);
			launchpadFix.put(LAUNCHPAD_VERSION, version);			 
			launchpadFix.put(LAUNCHPAD_PKGDEFINITION, pkgDef);
		}
		
		
	}
	
	/**
	 * Callers only pass a value after updates.pkg has been appended, so removing that suffix
	 * leaves the repository directory, which is then checked with isReachable. Any exception is
	 * logged to _issues and counts as the directory not existing.
	 */
	private boolean baseDirExists(String repValue){
		boolean baseDirExists=false;
		 
		
		repValue = repValue.substring(0,repValue.length()-"updates.pkg".length());
		try{
			baseDirExists = Utility.isReachable(new URL(repValue));
			 
		}catch (Exception excn){
			Utility.logThrowable(MSGID_UNEXPECTED_IO_EXCEPTION, excn,_issues);
		}
		return baseDirExists;
	}
	/**
	 * Applies the same "key: value up to the next comma" rule as getVersion to a single line, and
	 * returns null when the key is absent or the tokens do not number exactly two.
	 */
	private String parsePKGLine(String line,String kind){
		 
		String foundVal=null;
		int urlIdx= (line.indexOf(kind));
		if (urlIdx >-1){
			String currentLine=line;
			int nextComma=line.indexOf(",", urlIdx);
			if(nextComma!=-1){
				currentLine=line.substring(urlIdx, nextComma);
			}
			 StringTokenizer tokenizer = new StringTokenizer(currentLine,":");
			  if (tokenizer.countTokens()==2){
                 tokenizer.nextToken(); // get rid of first portion

  		 
                 String value = tokenizer.nextToken();
                 foundVal= value.replaceAll("\"","");
                 foundVal = foundVal.replaceAll(" ","");

  		 			
			 }
		}
		return foundVal;
	}
	/**
	 * Stops as soon as both fields are found, even when they sit on different lines, and keeps the
	 * first match for each. Either half of the returned pair is null when its field never appears,
	 * and the finally block closes the reader in every case.
	 */
	public Pair<String, String> parsePKGFile(BufferedReader bf)
	throws IOException {
		String version =null;
		String url = null;
			String line;
			try {
				while ((line = bf.readLine()) != null) {
				if (version==null){
					version= parsePKGLine(line,LAUNCHPAD_VERSION);
				}
				if (url==null){
					url= parsePKGLine(line,LAUNCHPAD_URL);
				}
				if (version!=null && url !=null){
					break;
				}

				}
			} finally {
				bf.close();
			}
			 return new Pair<String, String>(version, url);
			 

	}

 
		
	
	
	/* 
	 * Takes the launchpad version from the cached lpversion.json if present,
	 * otherwise from the part of the launchpad id after the first "-".
	 */	
	public String getCurrentLaunchpadVersion(String launchpadId, JSONArray issues){
		// The fallback is everything after the first "-", so lp-1.2.3.4.5 gives 1.2.3.4.5, while
		// an id without "-" is returned whole.
		String launchpadVersion = launchpadId.substring(launchpadId.indexOf("-")+1);
		String lpversion = "";
		boolean lpversionExists=false;
		 // The cache folder is named by the launchpad id, under APPDATA on Windows and under a
		 // fixed /opt directory elsewhere.
		 if (Utility.isWindows()){
 			 lpversion = System.getenv("APPDATA") + "/IBM/CLP/" + launchpadId +"/lpversion.json";
		 }else{
 			 lpversion = "/opt/IBM/CLP/" + launchpadId + "/lpversion.json";			 
		 }
		lpversionExists = (new File(lpversion)).exists();
		//Check if the lpversion.json exists and if yes then read version from it
		if (lpversionExists) {
			try{
				// A read failure is logged as info and keeps the id-derived version. A cache file
				// with no usable version line gives "".
				launchpadVersion = getVersion(lpversion);				
			}catch (IOException e){
				 
				Utility.logIssue(MSGID_LAUNCHPAD_CACHE_FILE_EXCEPTION, ISSUE_TYPE_INFO,"Exception while reading version from cached lpversion",issues);
			}
		} 
		return launchpadVersion;		
	}	
	
	
	public Object execute(Object input) throws IOException {
		_issues = new JSONArray();

		JSONObject executionInfo = (JSONObject) input;

		if (null == executionInfo) {
			throw new IllegalArgumentException("No executionInfo was provided");
		}

		// BPM configuration properties
		String bpmUpdatesFileStr = (String) executionInfo.get(KEY_bpmUpdatesFile);
		if (null == bpmUpdatesFileStr || bpmUpdatesFileStr.trim().length() < 1) {
			throw new IllegalArgumentException("No bpmUpdatesFile was provided");
		}
		// Like the other parameters this one is URL-decoded, and it is then resolved under the
		// home directory.
		bpmUpdatesFileStr = System.getProperty(SYSTEM_PROP_USER_HOME) + "/" + URLDecoder.decode(bpmUpdatesFileStr, CHARSET_UTF8);

		 
		launchpadUpdateSiteStr = (String) executionInfo.get(KEY_launchpadUpdateSite);
		if (null == launchpadUpdateSiteStr ||launchpadUpdateSiteStr.trim().length() < 1) {
			throw new IllegalArgumentException(
					"No launchpadUpdateSite was provided");
		}
		launchpadUpdateSiteStr = URLDecoder.decode(launchpadUpdateSiteStr,
				CHARSET_UTF8);
		
		String launchpadIdStr = (String) executionInfo.get(KEY_launchpadId);
		if (null == launchpadIdStr || launchpadIdStr.trim().length() < 1) {
			throw new IllegalArgumentException("No launchpadId was provided");
		}
		launchpadIdStr = URLDecoder.decode(launchpadIdStr,CHARSET_UTF8);
		String launchpadVersionStr = getCurrentLaunchpadVersion(launchpadIdStr,_issues);

		Utility.logIssue(MSGID_BPM_UPDATES_PROPERTIES_FILE, 
				ISSUE_TYPE_INFO,bpmUpdatesFileStr, _issues);
		boolean bpmUpdateFileExists= (new File(bpmUpdatesFileStr)).exists();
		boolean fileParsed =true;
		boolean defaultingToLiveSite = false;
		// default to the live site if the updates.properties file does not exist or has no launchpad entries
		UpdateFileReader bpmUpdatesFile=null;
		try{
		if (bpmUpdateFileExists){				 
				bpmUpdatesFile =new UpdateFileReader(bpmUpdatesFileStr);
				// An existing file with no launchpad entries gets the live site under an empty
				// key, so the loop still has one repository to check. The flag makes its failures
				// read as live-site problems.
				if (bpmUpdatesFile.getLaunchpadFixes().size() == 0) {
					bpmUpdatesFile.launchpadPropertiesMap.put("",launchpadUpdateSiteStr);
					defaultingToLiveSite = true;
				}  
		}else{
			// When the file is missing, a reader built around the live site supplies the only
			// repository.
			bpmUpdatesFile = new UpdateFileReader("", "", launchpadUpdateSiteStr);
			defaultingToLiveSite = true;
		}
				
		}catch(Exception ex){
			Utility.logThrowable(MSGID_BPMUPDATESFILE_EXCEPTION,ex,_issues);
			// When building the reader fails, no repository is checked, and an invalid-file error
			// is logged below in addition to the throwable.
			fileParsed=false;
		}

		

		JSONObject data = new JSONObject();
		JSONObject launchpadFix = new JSONObject();
		
		if(fileParsed){
			
			Iterator<?> launchpadIt = bpmUpdatesFile.launchpadPropertiesMap
					.entrySet().iterator();

			iterateLaunchpadMap(launchpadIt, launchpadFix, _issues, launchpadVersionStr, defaultingToLiveSite);
		}else{
			Utility.logIssue(MSGID_INVALID_FILE, ISSUE_TYPE_ERROR,bpmUpdatesFileStr, _issues);
		}  


		// Issues come from several helpers in the order they happened to run, so sorting on
		// ISSUE_TIMESTAMP gives the caller a single chronological list.
		Collections.sort(_issues,
				new IssuesJSONObjectComparator(ISSUE_TIMESTAMP));

		data.put(RETURN_JSON_KEY_LAUNCHPAD_UPDATES, launchpadFix);
		data.put(RETURN_JSON_KEY_ISSUES, _issues);


		return data;


	}

 
}
