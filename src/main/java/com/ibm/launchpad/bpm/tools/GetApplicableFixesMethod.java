package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class GetApplicableFixesMethod extends AbstractMethod implements JavascriptMethod, Constants {
	public static final GetApplicableFixesMethodFactory FACTORY = 
		new GetApplicableFixesMethodFactory();

	public static class GetApplicableFixesMethodFactory implements JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetApplicableFixesMethod();
		}
	}

	/**
	 * JSON key of the string value which denotes the location of the production BPM fixes file
	 * 
	 */
	public static final String KEY_bpmFixesFile = "bpmFixesFile";
	 
	/**
	 * JSON key of the string value which denotes the path to the expected WebSphere fixes file
	 * 
	 */
	public static final String KEY_wasFixesFile = "wasFixesFile";
	 
	/**
	 * JSON key of the array value which contains the repository and production BPM fix combination
	 * index: INDEX_REPOSITORY
	 * index: INDEX_IFIX_ID_VERSION
	 * 
	 */
	public static final String KEY_bpmFixes = "bpmFixes";

	/**
	 * JSON key of the array value which contains the repository and expected WebSphere fix
	 * other index: INDEX_REPOSITORY
	 * 
	 */
	public static final String KEY_wasFixes = "wasFixes";

	/**
	 * JSON key of the string value which denotes the repository for a given fix
	 * 
	 */
	public static final String KEY_repository = "repository";

	/**
	 * JSON key of the string value which denotes the offering ID and version for the iFix
	 * 
	 */
	public static final String KEY_ifixOfferingIdVersion = "ifixOfferingIdVersion";

	/** The index in the returned JSON array of the repository for the given fix **/
	public static final int INDEX_REPOSITORY = 0;
	
	/** The index in the returned JSON array of the offering ID and version for the given fix **/
	public static final int INDEX_IFIX_ID_VERSION = 1;
	
	public static final int INDEX_IS_FIX_RECOMMENDED = 2;

	public static final String IMCL_OUTPUT_SEPARATOR = " : ";
	public static final String CHAR_UNDERSCORE = "_";
	public static final String RECOMMENDED_TRUE = "recommended=true";

	private JSONArray _issues = new JSONArray();
	private String _wasFixesFile = null;
	private String _bpmFixesFile = null;
	
    /**
     * Convenience method for storing given fix indicators into supplied
     * data structure. 
     * 
     * @param   fileString
     *      (non-null,non-empty)
     * @param   fixesArray
     *      (non-null)
     * 
     * @throws  IOException
     */
    private void processFixesFile(String fileString,JSONArray fixesArray) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(fileString))) {
            String line = br.readLine();
            while (null != line) {
            	String[] portions = line.split(IMCL_OUTPUT_SEPARATOR);
            	if (portions.length != 3) {
    				Utility.logIssue(MSGID_FIXPACK_FILE_WRONG_NUM_SEGMENTS, ISSUE_TYPE_WARNING, line, _issues);
            	} else {
            		if (portions[2].contains(RECOMMENDED_TRUE)) {
						String offeringIdVersion = portions[1].trim();
	            		String repository = portions[0].trim();
	 					if (!alreadyContains(fixesArray,offeringIdVersion)) {
							JSONObject ja = new JSONObject();
							ja.put(KEY_repository, repository);
							ja.put(KEY_ifixOfferingIdVersion,offeringIdVersion);
							fixesArray.add(ja); 
	            		} else {
	    					Utility.logIssue(MSGID_FIX_DUPLICATE_OFFERING_ID_VERSION_FOUND, ISSUE_TYPE_INFO, offeringIdVersion + IMCL_OUTPUT_SEPARATOR + repository, _issues);
	            		}
            		}
            	}
                line = br.readLine(); 
            }
        } catch (IOException exc) {
			Utility.logThrowable(MSGID_UNEXPECTED_IO_EXCEPTION,exc,_issues);
			throw exc;
        }
    }
    
    /**
     * Convenience method for determining if the given offering ID and version is already
     * represented in the given JSON array.
     * 
     * @param   fixesArray
     *      (non-null)
     * @param   offeringIdVersion
     *      (non-null, non-empty)
     *      
     * @return
     */
    private boolean alreadyContains(JSONArray fixesArray,String offeringIdVersion) {
    	for (int i = 0; i < fixesArray.size(); i++) {
    		if (((JSONObject)fixesArray.get(i)).get(KEY_ifixOfferingIdVersion).equals(offeringIdVersion)) {
    			return true;
    		}
    	} 
    	return false;
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.launchpad.bpm.tools.JavascriptMethod#execute(java.lang.Object)
	 */
	public Object execute(Object data) throws Exception {
		JSONObject executionInfo = (JSONObject)data;
		if (null == executionInfo) {
			throw new IllegalArgumentException("No executionInfo was provided");
		} 		
        _bpmFixesFile = getRequiredParamValue(executionInfo,KEY_bpmFixesFile);
        _wasFixesFile = getRequiredParamValue(executionInfo,KEY_wasFixesFile);
        
        JSONArray bpmFixesArray = new JSONArray();
        JSONArray wasFixesArray = new JSONArray();
        
        processFixesFile(_bpmFixesFile,bpmFixesArray);
        processFixesFile(_wasFixesFile,wasFixesArray);
        
        JSONObject returnData = new JSONObject();
        returnData.put(KEY_bpmFixes,bpmFixesArray);
        returnData.put(KEY_wasFixes,wasFixesArray);
        returnData.put(RETURN_JSON_KEY_ISSUES,_issues);

        return returnData;
	}

}
