/*
 * Checks a user id and password by running an external program at the given location with the user
 * and password as its two arguments, then turning its exit code into isValid: 1 gives true, 0
 * gives false, and any other code or a failed run gives null. All four inputs must be present and
 * not blank before anything runs. Windows platforms and Linux, AIX and SunOS reach their own
 * helpers.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class PasswordCheckMethod implements JavascriptMethod
{
	
    public static final String KEY_USERID = "userid";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PLATFORM = "platform";
	public static final String KEY_PROGRAM_LOCATION = "location";


	
	public static final PasswordCheckMethodFactory FACTORY = new PasswordCheckMethodFactory();
    public static class PasswordCheckMethodFactory implements JavascriptMethodFactory {
        public JavascriptMethod createInstance() { return new PasswordCheckMethod();  }
    }

    /**
     * Check whether the password is valid for the userId by running the program at the
     * given location and reading its exit value
     * 
     * @param input The userId, password, platform and program location
     * 
     * @return A JSON structure whose isValid is true, false, or null if the check could not be made
     * 
     * @throws IOException 
     */
    public Object execute(Object input) throws IOException
    {
    	JSONObject data = new JSONObject();
    	String platform = null;
    	String userId = null;
    	String password = null;
    	String location = null;

    	// validate the Java side
    	JSONObject inputData = (JSONObject) input;
    	if (null == inputData)
    	{
    		throw new IllegalArgumentException("No input data was provided");
    	}
    	
    	userId = (String) inputData.get(KEY_USERID);
    	// Trimming means a value of only spaces is rejected just like a missing one.
    	if ((null == userId) || (userId.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No userId was provided");
    	}
    	
    	password = (String) inputData.get(KEY_PASSWORD);
    	if ((null == password) || (password.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No password was provided");
    	}
    	
    	platform = (String) inputData.get(KEY_PLATFORM);
    	if ((null == platform) || (platform.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No platform was provided");
    	}
    	
    	location = (String) inputData.get(KEY_PROGRAM_LOCATION);
    	if ((null == location) || (location.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No location was provided");
    	}
    	
    	if (platform.startsWith("Windows")){
				Integer result = isValidOnWindows(location,userId, password);
				// The null test comes first because unboxing a null Integer in result == 1 would
				// throw NullPointerException.
				if (result != null && result == 1){
					data.put("isValid", true);
				} else if (result != null && result == 0){
					data.put("isValid", false);
				} else {
					data.put("isValid", null);
				}
			
    	}
    	else if ((platform.equals("Linux")) || (platform.startsWith("AIX"))|| (platform.equals("SunOS"))) {
    			Integer result = isValidOnLinux(location,userId,password);
				if (result != null && result == 1){
					data.put("isValid", true);
				} else if (result != null && result == 0){
					data.put("isValid", false);
				} else {
					data.put("isValid", null);
				}
    		}
    	// A platform matching neither branch, for example "HP-UX", gets back an empty object with
    	// no isValid key.
    	return data;
     }

      /**
       * The array form of exec passes each element as its own argument with no shell splitting, so
       * a password containing spaces stays one argument.
       */
      private static Process getProcess(String[] cmd) throws IOException {
            return Runtime.getRuntime().exec(cmd);
      }
    
      public Integer isValidOnLinux(String location,String user, String password){
    	  String[] findUIDCmd = {location,user,password};
    	  try {
    		  Process proc = getProcess(findUIDCmd);
    		  // waitFor blocks until the program ends; calling exitValue on a running process
    		  // would throw IllegalThreadStateException.
    		  proc.waitFor();
    		  return proc.exitValue();
    	  } catch (Exception e){
    		  // Any failure, such as an IOException from a location that cannot be run or an
    		  // InterruptedException while waiting, becomes null.
    		  return null;
    	  }
      }
       
      /**
       * Same steps as isValidOnLinux.
       */
      public Integer isValidOnWindows(String location,String user, String password){
    	String[] checkCmd = {location, user, password};
    	try {
    		Process proc = getProcess(checkCmd);
    		proc.waitFor();
    		return proc.exitValue();
    	} catch  (Exception e) {
    		return null;
    	}
      }
            
			
 }
