package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class GetApplicableFixpacksMethod extends AbstractMethod implements JavascriptMethod , Constants {
	 public static final GetApplicableFixpacksMethodFactory FACTORY = 
			new GetApplicableFixpacksMethodFactory();

		public static class GetApplicableFixpacksMethodFactory implements JavascriptMethodFactory {
			public JavascriptMethod createInstance() {
				return new GetApplicableFixpacksMethod();
			}
		}
		/**
		 * JSON key of the string value which denotes the path to available fixpacks file
		 * 
		 */
		public static final String KEY_availableUpdatesFile = "availableUpdatesFile";
		
		/**
		 * JSON key of the string value which denotes the offeringId for the current BPM
		 * 
		 */
		public static final String KEY_instOfferingId = "instOfferingId";

		/**
		 * JSON key of the string value which denotes the version for the current BPM
		 * 
		 */
		public static final String KEY_instVersion = "instVersion";
		
		/**
		 * JSON key of the string value which denotes the offeringId for the current WAS
		 * 
		 */
		public static final String KEY_wasOfferingId = "wasOfferingId";
		
		/**
		 * JSON key of the string value which denotes the version for the current WAS
		 * 
		 */
		public static final String KEY_wasVersion = "wasVersion";
		
		/**
		 * JSON key of the string value which denotes the target OfferingIdVersion for the current BPM
		 * 
		 */
		public static final String KEY_targetInstIdVersion = "targetInstIdVersion";
		
		/**
		 * JSON key of the string value which denotes the target OfferingIdVersion for the current WAS
		 * 
		 */
		public static final String KEY_targetWasIdVersion = "targetWasIdVersion";
		
		/**
		 * JSON key of the string value which denotes the target Repository for BPM fixpack
		 * 
		 */
		public static final String KEY_targetInstRepository = "targetInstRepository";
		
		/**
		 * JSON key of the string value which denotes the target Repository for WAS fixpack
		 * 
		 */
		public static final String KEY_targetWasRepository= "targetWasRepository";
		public static final String IMCL_OUTPUT_SEPARATOR = " : ";
		public static final String CHAR_UNDERSCORE = "_";

		/** The index in the returned JSON array of the repository for the given fix **/
		public static final int INDEX_REPOSITORY = 0;
		
		/** The index in the returned JSON array of the offering ID and version for the given fix **/
		public static final int INDEX_OFFERING_ID_VERSION = 1;
		
		/** The index in the returned JSON array of the display name for the given fix **/
		public static final int INDEX_DISPLAY_NAME = 2;
		
		/** The index in the returned JSON array of the display version for the given fix **/
		public static final int INDEX_DISPLAY_VERSION = 3;

		private JSONArray _issues = new JSONArray();
		private String _availableUpdatesFile = null;
		private String _instOfferingId = null;
		private String _instVersion = null;
		private String _wasOfferingId = null;
		private String _wasVersion = null;
		private String _targetInstIdVersion = null;
		private String _targetWasIdVersion = null;
		private String _targetInstRepository = null;
		private String _targetWasRepository = null;
		
	    /**
	     * Method for comparing the versions of the form ofrId_versionBuildId
	     * 
	     * @param   String s1 and s2 to be compared for versions (non-null,non-empty)
	     * 
	     * @return int	0 if equal, negative if s1 is less than s2, positive if s1 is greater than s2
	     */
		 private int compareVersions(String s1, String s2) {
			
			 //get the versionBuildId from the offerId_versionBuildId 
			 s1 = s1.substring(s1.indexOf(CHAR_UNDERSCORE)+1);
			 s2 = s2.substring(s2.indexOf(CHAR_UNDERSCORE)+1);
			 Version v1 = new Version(s1);
			 Version v2 = new Version(s2);
			 return v1.compare(v1, v2);
	    }
	    
	    /**
	     * Reads the available updates file and records the target fix packs
	     * and their repositories for BPM and WAS.
	     * 
	     * 
	     * @throws  IOException
	     */
	    private void processFixpackListings() throws IOException {
	        try (BufferedReader br = new BufferedReader(new FileReader(_availableUpdatesFile))) {
	            String targetInstIdVersion = _instOfferingId+CHAR_UNDERSCORE+_instVersion;
	            String targetWasIdVersion = _wasOfferingId+CHAR_UNDERSCORE+_wasVersion;
	            String line = br.readLine();
	            while (null != line) {
	            	String[] portions = line.split(IMCL_OUTPUT_SEPARATOR);
	            	if (portions.length != 4) {
	    				Utility.logIssue(MSGID_FIXPACK_FILE_WRONG_NUM_SEGMENTS, ISSUE_TYPE_WARNING, line, _issues);
	            	} 
	            	else {
	            			if(portions[1].startsWith(_wasOfferingId+CHAR_UNDERSCORE) && (compareVersions(targetWasIdVersion, portions[1])) == 0) //same WAS offering id and same version
	            			{ 
	            				targetWasIdVersion = portions[1].trim();
	            				_targetWasIdVersion=targetWasIdVersion; 
	            				_targetWasRepository = portions[0].trim();
	            			}
	           				
	            			if(portions[1].startsWith(_instOfferingId+CHAR_UNDERSCORE) && compareVersions(portions[1], targetInstIdVersion) > 0) //same BPM offering id with a newer version
	            			{ 
	            				targetInstIdVersion = portions[1].trim();
	            				_targetInstIdVersion=targetInstIdVersion; 
	            				_targetInstRepository = portions[0].trim();
	            			}
	            	}
	                line = br.readLine(); 
	            }
	        } 
	        catch (IOException exc) {
				Utility.logThrowable(MSGID_UNEXPECTED_IO_EXCEPTION,exc,_issues);
				throw exc;
	        }
	    }
	    
	    
		
		@Override
		public Object execute(Object data) throws Exception {
			JSONObject executionInfo = (JSONObject)data;
			if (null == executionInfo) {
				throw new IllegalArgumentException("No executionInfo was provided");
			} 		
	        _availableUpdatesFile = getRequiredParamValue(executionInfo,KEY_availableUpdatesFile); 
	        _instOfferingId = getRequiredParamValue(executionInfo,KEY_instOfferingId);
	        _instVersion = getRequiredParamValue(executionInfo,KEY_instVersion);  
	        _wasOfferingId = getRequiredParamValue(executionInfo,KEY_wasOfferingId);
	        _wasVersion = getRequiredParamValue(executionInfo,KEY_wasVersion);  
			
	        processFixpackListings();
	        JSONObject returnData = new JSONObject();
	        if (null != _targetInstIdVersion){
	        returnData.put(KEY_targetInstIdVersion,_targetInstIdVersion);
	        }
	        if (null != _targetWasIdVersion){
	        returnData.put(KEY_targetWasIdVersion,_targetWasIdVersion);	  
	        }
	        if (null != _targetInstRepository){
	        	returnData.put(KEY_targetInstRepository,_targetInstRepository);	 
	        }
	        if (null != _targetWasRepository){
	        	returnData.put(KEY_targetWasRepository,_targetWasRepository);
	        }
	        returnData.put(RETURN_JSON_KEY_ISSUES,_issues);
	        System.out.println(returnData);
	        return returnData;
		}

}
