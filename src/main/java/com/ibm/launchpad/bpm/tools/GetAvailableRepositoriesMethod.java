/*
 * Checks which update repositories a caller can use and returns the findings as JSON. execute
 * reads three required parameters and finds the updates file under the directory named by the
 * SYSTEM_PROP_USER_HOME system property. It loads that file's fix and fix pack site entries
 * through UpdateFileReader and passes each entry through isValidRepository, then checks both live
 * update sites the same way. Every failed check appends a warning to the shared _issues array,
 * which is returned with the valid site lists and four status flags. The flags are instance fields
 * set during execute and never reset, and the factory builds a new instance on each createInstance
 * call.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

public class GetAvailableRepositoriesMethod extends AbstractMethod implements
		JavascriptMethod, Constants {
	public static final GetAvailableRepositoriesMethodFactory FACTORY = new GetAvailableRepositoriesMethodFactory();
	public static final String KEY_bpmUpdatesFile="bpmUpdatesFile";
	public static final String KEY_wasLiveUpdateSite="wasLiveUpdateSite";
	public static final String KEY_bpmLiveUpdateSite="bpmLiveUpdateSite";

	public static class GetAvailableRepositoriesMethodFactory implements
			JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetAvailableRepositoriesMethod();
		}
	}

	/**
	 * Collects info, warnings and errors from every step of execute and is returned as-is under
	 * RETURN_JSON_KEY_ISSUES.
	 */
	private JSONArray _issues= new JSONArray();
	/**
	 * These flags start true and only ever turn false when a check fails; the file-exists flag
	 * below starts false and is set from the file check.
	 */
	private boolean _wasLiveUpdateSiteValid=true;
		private boolean _bpmLiveUpdateSiteValid=true;
		private boolean _bpmUpdatesPropertiesFileContainsFixOrFixPackEntries=true;
		private boolean _bpmUpdatesPropertiesFileExists=false;

	 
	/**
	 * Returns false and logs a warning when the URL protocol is in supportedProtocolList neither
	 * as given nor upper-cased, or when the target cannot be reached. Local file URLs are checked
	 * with isLocalRepositoryAccessible and all others with isReachable. A string that still cannot
	 * become a URL after defaultToFileProtocol is rejected without logging anything.
	 */
	private boolean isValidRepository(String repository) {
		boolean isValid = true;
		URL url = null;
		try {
			url = new URL(Utility.defaultToFileProtocol(repository));
			if (!supportedProtocolList.contains(url.getProtocol())
					&& !supportedProtocolList.contains(url.getProtocol()
							.toUpperCase())) {

				Utility.logIssue(MSGID_URL_PROTOCOL_UNSUPPORTED,
						ISSUE_TYPE_WARNING, url.toExternalForm(), _issues);
				isValid = false;
			} else {

				boolean isLocalFile = Utility.isLocalFile(url);
				if ((isLocalFile && !Utility.isLocalRepositoryAccessible(url))
						|| (!isLocalFile && !Utility.isReachable(url))) {

					Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE,
							ISSUE_TYPE_WARNING, url.toExternalForm(),
							_issues);
					isValid = false;
				}
			}
		} catch (MalformedURLException e1) {
			isValid = false; // ignore this entry in the url list..
		}

		return isValid;
	}

	private void processSites(Iterator<?> sitesIterator,
			JSONArray validRepositorySites, boolean forFixpacks)
			throws Exception {
		while (sitesIterator.hasNext()) {
			// Only the entry values are used and the keys are ignored; a value is checked
			// untrimmed but stored trimmed.
			Map.Entry<?, ?> pairs = (Map.Entry<?, ?>) sitesIterator.next();
			String value = (String) pairs.getValue();

			if (isValidRepository(value)) {
				validRepositorySites.add(value.trim());
			}
		}
	}

	public Object execute(Object data) throws Exception {
		JSONObject executionInfo = (JSONObject) data;

		if (null == executionInfo) {
			throw new IllegalArgumentException("No executionInfo was provided");
		}

		 
		String bpmUpdatesFileStr = getRequiredParamValue(executionInfo,
				KEY_bpmUpdatesFile);
		
		// The parameter is URL-decoded and then taken as relative to the home directory, so for
		// example "my%20updates.properties" names "<home>/my updates.properties".
		bpmUpdatesFileStr = System.getProperty(SYSTEM_PROP_USER_HOME) + "/"
				+ URLDecoder.decode(bpmUpdatesFileStr, CHARSET_UTF8);
		 
		 
			Utility.logIssue(MSGID_BPM_UPDATES_PROPERTIES_FILE, 
					ISSUE_TYPE_INFO,bpmUpdatesFileStr, _issues);

		 
		String wasLiveUpdateSite = getRequiredParamValue(executionInfo,
				KEY_wasLiveUpdateSite);
		 

		 
		String bpmLiveUpdateSite = getRequiredParamValue(executionInfo,
				KEY_bpmLiveUpdateSite);
		 

		JSONArray fixPackRepositories = new JSONArray();
		JSONArray ifixRepositories = new JSONArray();
		
		
		_bpmUpdatesPropertiesFileExists= (new File(bpmUpdatesFileStr)).exists();

		 
		// When the file is missing, this empty reader is the one used below, so both the emptiness
		// check and processSites still have an object to work on.
		UpdateFileReader ufr = new UpdateFileReader();
		try{
			if (_bpmUpdatesPropertiesFileExists){
				ufr = new UpdateFileReader(bpmUpdatesFileStr);
			}		


			if (ufr.getFixes().entrySet().isEmpty() && ufr.getFixPacks().entrySet().isEmpty()){
				_bpmUpdatesPropertiesFileContainsFixOrFixPackEntries=false;
			}
		}catch(Throwable trh){
				// On any failure while reading, an error is logged and ufr keeps the reader it
				// last held, which processSites then uses.
				Utility.logIssue(
						MSGID_INVALID_FILE,
						ISSUE_TYPE_ERROR,
						bpmUpdatesFileStr, _issues);
				_bpmUpdatesPropertiesFileContainsFixOrFixPackEntries=true;
		}
		JSONObject returnData = new JSONObject();

		processSites(ufr.getFixes().entrySet().iterator(), ifixRepositories,
					true);
		processSites(ufr.getFixPacks().entrySet().iterator(),
					fixPackRepositories, false);

		 
		returnData.put(RETURN_JSON_KEY_FIXPACK_REPOSITORIES, fixPackRepositories);
		returnData.put(RETURN_JSON_KEY_IFIX_REPOSITORIES, ifixRepositories);
		// The live sites are checked after the file-based sites, so their warnings come later in
		// _issues.
		if (!isValidRepository(wasLiveUpdateSite)){
			_wasLiveUpdateSiteValid=false;
		}
		if (!isValidRepository(bpmLiveUpdateSite)){
			_bpmLiveUpdateSiteValid=false;
		}
		 
		returnData.put(RETURN_JSON_KEY_BPMLIVEUPDATESITE_VALID, _bpmLiveUpdateSiteValid);
		returnData.put(RETURN_JSON_KEY_WASLIVEUPDATESITE_VALID, _wasLiveUpdateSiteValid);
		returnData.put(RETURN_JSON_KEY_BPMUPDATESPROPERTIESFILE_EXISTS, _bpmUpdatesPropertiesFileExists);
		returnData.put(RETURN_JSON_KEY_BPMUPDATESPROPERTIESFILE_CONTAINS_FIXORFIXPACK_ENTRIES, _bpmUpdatesPropertiesFileContainsFixOrFixPackEntries);
		// The live-site parameters are echoed back exactly as received, untrimmed.
		returnData.put(KEY_wasLiveUpdateSite, wasLiveUpdateSite);
		returnData.put(KEY_bpmLiveUpdateSite, bpmLiveUpdateSite);
		returnData.put(RETURN_JSON_KEY_ISSUES, _issues);
		return returnData;
	}

}
