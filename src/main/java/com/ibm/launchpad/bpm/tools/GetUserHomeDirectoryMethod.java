package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 * Return the home directory for the designated UserId
 *
 */
public class GetUserHomeDirectoryMethod implements JavascriptMethod {

	private static final String GREP_CMD = "grep";
	private static final String S_COLON = ":";
	
	public static final String S_EMPTY = "";
	public static final String KEY_USERID = "userid";
	
	
	public static final GetUserHomeDirectoryMethodFactory FACTORY = new GetUserHomeDirectoryMethodFactory();
	
	public static class GetUserHomeDirectoryMethodFactory implements JavascriptMethod.JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetUserHomeDirectoryMethod();
		}
	}
		
	/**
	 * Extract the home directory name for the designated user Id.
	 * 
	 * @see com.ibm.launchpad.bpm.tools.JavascriptMethod#execute(java.lang.Object)
	 */
	public Object execute(Object input) throws IOException, InterruptedException {

		JSONObject data = new JSONObject();
		JSONObject inputData = (JSONObject) input;

		if (null == inputData) {
			throw new IllegalArgumentException("No input data was provided");
		}

		String userId = (String) inputData.get(KEY_USERID);
		// A missing or blank userid throws. A user with no passwd entry returns "homeDirectory"
		// set to null.
		if (null != userId && userId.trim().length() >= 1) {
			
			data.put("homeDirectory", getUserHomeFolder(userId));
			
			return data;
		}
		throw new IllegalArgumentException("No userId was provided");
	}
	private static Process getProcess(String[] cmd) throws IOException {
		return Runtime.getRuntime().exec(cmd);
	}
	
	private static BufferedReader getOutput(Process proc) {
		return new BufferedReader(new InputStreamReader(proc.getInputStream()));
	}
	
	public String getUserHomeFolder(String user) throws IOException, InterruptedException {
		// anchor the pattern to the user name field of the passwd entry; the name's own pattern
		// characters are escaped so that they match only themselves
		String[] findUserHomeCmd = new String[] {GREP_CMD, "^" + user.replaceAll("[.\\[\\]*^$\\\\]", "\\\\$0") + S_COLON, "/etc/passwd"};
		Process proc = getProcess(findUserHomeCmd);
		BufferedReader output = getOutput(proc);
		// Only the first line of grep output is read once the process has ended.
		proc.waitFor();
		if (output == null) {
			return null;
		} else {
			// For reference, the line is of the following format:
			// useracct:x:uid:gid:User's name:/userdir:loginshell
			// For example:
			// user2:x:107:502:User Two:/home/user2:/bin/bash
			String outputString = output.readLine();
			Utility.release(proc);
			if (outputString == null || outputString.equals(S_EMPTY)) {
				return null;
			} else {
				// Extract the /userdir part of the string. Pseudo-Regex: .*:.*$
				String userHomeStr = outputString.substring(0, outputString.lastIndexOf(S_COLON));
				userHomeStr = 	userHomeStr.substring(userHomeStr.lastIndexOf(S_COLON) + 1);
				
				// Check if the obtained string is a valid directory
				if (!(new File(userHomeStr).exists())) {
					return null;
				} else {
					return userHomeStr;
				}
			}
		}
	}
}
