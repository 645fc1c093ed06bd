/*
 * Reports whether a named user account exists on the host by running an operating system command
 * and checking whether it printed at least one line. execute checks the userid and platform keys,
 * chooses a helper from the platform string and returns a JSON object with an isExists flag.
 * Windows runs "net user <name>", Linux and AIX run "id -u <name>", and SunOS runs "id -a <name>".
 * Each helper reads only the first output line and then releases the process through
 * Utility.release.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UserCheckMethod implements JavascriptMethod {
	/**
	 * These are the parts of the id command line: "-u" is used for Linux and AIX, and "-a" for
	 * SunOS.
	 */
	private static final String ID_CMD = "id";
	private static final String U_PARAM = "-u";
	private static final String A_PARAM = "-a";
	public static final String KEY_USERID = "userid";
	public static final String KEY_PLATFORM = "platform";
	
	public static final UserCheckMethodFactory FACTORY = new UserCheckMethodFactory();

	public static class UserCheckMethodFactory implements JavascriptMethod.JavascriptMethodFactory {

		public JavascriptMethod createInstance(){
			return new UserCheckMethod();
		}
		
	}
	
	public Object execute(Object input) throws IOException {
		JSONObject data = new JSONObject();
		
		JSONObject inputData = (JSONObject)input;
		if(null == inputData){
			throw new IllegalArgumentException("No input data was provided");
		}
		String userId = (String)inputData.get(KEY_USERID);
		if((null == userId) || (userId.trim().length() < 1)){
			throw new IllegalArgumentException("No userId was provided");
		}
		String platform = (String)inputData.get(KEY_PLATFORM);
		if((null == platform) || (platform.trim().length() < 1)){
			throw new IllegalArgumentException("No platform was provided");
		}
		
		// Matching is case-sensitive: "Windows" and "AIX" match as prefixes, while "Linux" and
		// "SunOS" must match exactly. Any other value, such as "Mac OS X", returns an object with
		// no isExists key.
		if (platform.startsWith("Windows")) {
			if(doesUserExistOnWindows(userId)){
				data.put("isExists", true);
			} else {
				data.put("isExists", false);
			}
		} else if (platform.equals("Linux") ||
				   platform.startsWith("AIX")){
			if(doesUserExistOnLinux(userId) != null){
				data.put("isExists", true);
			} else {
				data.put("isExists", false);
			}
		} else if (platform.equals("SunOS")){
			if(doesUserExistOnSolaris(userId) != null) {
				data.put("isExists", true);
			} else {
				data.put("isExists", false);
			}
		}
		
		return data;
	}
	
	
	//Utility Methods
	private static Process getProcess(String[] cmd) throws IOException {
		return Runtime.getRuntime().exec(cmd);
	}
	
	private static BufferedReader getOutput(Process proc) {
		return new BufferedReader(new InputStreamReader(proc.getInputStream()));
	}
	
	public boolean doesUserExistOnWindows(String userName) {
		// net is started directly so the user name is not interpreted by a shell
		String[] checkCmd = new String[] { "net", "user", userName};
		try {
			Process p = getProcess(checkCmd);
			BufferedReader reader = getOutput(p);
			// The process is not waited for. If no line comes from standard output, the user
			// counts as absent, and an IOException from starting net also yields false.
			String line = reader.readLine();
			Utility.release(p);
			if (line == null) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public String doesUserExistOnLinux(String user) {
		String[] findUIDCmd = { ID_CMD, U_PARAM, user };
		try {
			Process proc = getProcess(findUIDCmd);
			BufferedReader output = getOutput(proc);
			// The command finishes before its first line is read, and the line itself is returned.
			// A null result means no output or an exception, including InterruptedException from
			// waitFor.
			proc.waitFor();
			String line = (output != null) ? output.readLine() : null;
			Utility.release(proc);
			return line;
		} catch (Exception e) {
			return null;
		}
	}
	
	public String doesUserExistOnSolaris(String user) {
		String[] findUIDCmd = { ID_CMD, A_PARAM, user };
		try {
			Process proc = getProcess(findUIDCmd);
			BufferedReader output = getOutput(proc);
			proc.waitFor();
			String line = (output != null) ? output.readLine() : null;
			Utility.release(proc);
			return line;
		} catch (Exception e) {
			return null;
		}
	}
	
}
