package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

/**
 *
 * 
 * The JavascriptDispatcher reads a JSON object that passed in and determines which method to call
 * The enum statement at the top determines which Java class will be instaniated for each method
 */
public class JavascriptDispatcher
{
    
    /**
     * The methods that we can invoke are enumerated here.
     */
    public enum Method
    {
    	GET_HOSTNAME(HostnameMethod.FACTORY),
    	TEST_DIRECTORY(DirectoryCheckMethod.FACTORY), 
    	TEST_DATABASE(DatabaseCheckMethod.FACTORY),
    	UNZIP_FILE(UnzipFileMethod.FACTORY),
    	GET_CANONICAL_PATH(GetCanonicalPathMethod.FACTORY),
    	GET_FIXPACKS(GetAvailableFixPacksMethod.FACTORY),
    	GET_FIXES(GetAvailableIFixesMethod.FACTORY),    	
    	GET_UPDATES(GetAvailableUpdatesMethod.FACTORY),
    	GET_APPLICABLE_FIXES(GetApplicableFixesMethod.FACTORY),
    	GET_APPLICABLE_FIXPACKS(GetApplicableFixpacksMethod.FACTORY),
    	GET_AVAILABLE_REPOSITORIES(GetAvailableRepositoriesMethod.FACTORY),
    	GET_INSTALL_OFFERINGS_INFO(GetInstallOfferingsInfo.FACTORY),
    	TEST_PC(ProcessCenterCheckMethod.FACTORY),
    	UPDATE_LAUNCHPAD(UpdateLaunchpadMethod.FACTORY),
    	GET_DB2PORT(GetDB2PortMethod.FACTORY),
    	GET_WASARCH(GetWASHomeArchMethod.FACTORY),
    	DOES_USERID_EXIST(UserCheckMethod.FACTORY),
    	TEST_PASSWORD(PasswordCheckMethod.FACTORY),
    	GET_USERHOMEDIRECTORY(GetUserHomeDirectoryMethod.FACTORY),
    	CREATE_DYNAMIC_SCRIPT(CreateDynamicScriptMethod.FACTORY),
    	TEST_LOCALHOST(LocalhostCheckMethod.FACTORY),
    	ENCODE_PASSWORD(EncodePasswordMethod.FACTORY),
    ;

        private final JavascriptMethod.JavascriptMethodFactory factory;
        private Method(JavascriptMethod.JavascriptMethodFactory factory){
            this.factory = factory;
        }



        public Object execute(Object input) throws Exception {
        	// get the method and then run it.
            return factory.createInstance().execute(input);
        }
    }
    
    public static JSONObject dispatch(JSONObject request) throws Exception
    {
    	String methodName = (String) request.get("method");
    	Method method = null;
    	
    	if (null != methodName) {
    		method = Method.valueOf(methodName);
    	}
    	
    	if (null == method) {
    		throw new IllegalArgumentException("'method' of '" + methodName + "' is unknown");
    	}
    	
    	Object data = method.execute(request.get("data"));
    	
    	JSONObject result = new JSONObject();
    	result.put("result", "PASS"); // if we didn't die we pass :)
    	result.put("data", data);
    	
    	return result;
    }

	
}
