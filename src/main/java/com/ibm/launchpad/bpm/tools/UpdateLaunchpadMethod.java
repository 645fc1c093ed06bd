/*
 * Checks a JSON request that names a launchpad executable and an update package, then starts that
 * executable with the fixed argument "LaunchPadUpdateSite" followed by the package path. The
 * shared FACTORY hands out a new method object for each createInstance call. execute returns as
 * soon as the process has been started and does not wait for it to finish.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class UpdateLaunchpadMethod implements JavascriptMethod {

	public static final UpdateLaunchpadMethodFactory FACTORY = new UpdateLaunchpadMethodFactory();
	
	public static class UpdateLaunchpadMethodFactory implements JavascriptMethod.JavascriptMethodFactory {

		public JavascriptMethod createInstance(){
			return new UpdateLaunchpadMethod();
		}
		
	}
	
	/**
	 * <code>executionInfo</code> is expected to be a JSONObject instance
	 * with the following structure
	 * {
	 * 	launchpadLocation:"<path-to-launchpad>",
	 * 	launchpadUpdatePackage:"<fully-qualified-path-to-ius-update-zip-file>"
	 * }
	 */
	public Object execute(Object input) throws IOException {
		JSONObject executionInfo = (JSONObject)input;
		if(null == executionInfo){
			throw new IllegalArgumentException("No executionInfo was provided");
		}
		String launchpadLocation = (String)executionInfo.get("launchpadLocation");
		// A null, empty or whitespace-only value is rejected, while a non-String value under the
		// key fails the cast with ClassCastException.
		if((null == launchpadLocation) || (launchpadLocation.trim().length() < 1)){
			throw new IllegalArgumentException("No launchpadLocation was provided");
		}
		String launchpadUpdatePackage = (String)executionInfo.get("launchpadUpdatePackage");
		if((null == launchpadUpdatePackage) || (launchpadUpdatePackage.trim().length() < 1)){
			throw new IllegalArgumentException("No launchpadUpdatePackage was provided");
		}
		
		// exec runs this array without a shell, so each element is a separate argument and the
		// first element is the program started.
		String[] command = new String[] { launchpadLocation, "LaunchPadUpdateSite", launchpadUpdatePackage };
		
		/* Launch executable
		 * Note: It is not checking the return code.
		 */
		Runtime.getRuntime().exec(command);
		
		// Here "executed" only means that starting the process did not throw, because a failing
		// exec leaves execute with an IOException instead.
		JSONObject data = new JSONObject();
		data.put("executed", true);
		
		return data;
	}

}
