package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * 
 * The Java side of the Javascript-Java bridge.
 * The format of the JavascriptBridge is
 * request:
 * {
 *    "method":"XXXX",
 *    "data" : {
 *    }
 * }
 * 
 * The response:
 * {
 *    "result":"<STATUS>",
 *    "data" : {
 *    }
 * }
 * where "<STATUS>" is either "PASS" or "FAIL"
 * and the content of data depends on the method called 
 */
public class JavascriptBridge
{
    public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011, 2012.";

    
    public static void main(String[] args) throws Exception
    {
    	if ((null == args) || (1 != args.length)) {
    		throw new IllegalArgumentException("No arguments passed to JavascriptBridge");
    	}
    	
    	File requestFile = new File(args[0]);
    	String absolutePath = requestFile.getAbsolutePath();
    	
    	if (!requestFile.exists()) {
    		throw new IllegalArgumentException("File " + args[0] + " doesn't exist");
    	}
    	
    	JSONObject response = null;
        try {
        	InputStreamReader isr = new InputStreamReader(new FileInputStream(requestFile), "UTF8");
        	JSONObject request;
        	try {
        		request = JSONObject.parse(isr);
        	} finally {
        		isr.close();
        	}
        	
        	Utility.cleanseJSONFile(requestFile.getAbsolutePath());
        	if (null == request)
        	{
        		throw new IllegalArgumentException("File " + args[0] + " did not contain any JSON");
        	}
        	response = JavascriptDispatcher.dispatch(request);
        }  catch(Exception e) {
        	e.printStackTrace();
        	// the error is converted into
        	// {"result":"FAIL", "message":"<message>"}
        	response = new JSONObject();
        	response.put("result", "FAIL");
        	response.put("message", e.getMessage());
        } finally {
        	String responseFilePath = absolutePath.replaceAll(".json$", "") + ".response.json";
        	
        	File responseFile = new File(responseFilePath);
        	responseFile.createNewFile();

        	FileOutputStream fos = new FileOutputStream(responseFile);
        	if (null != response) {
        		fos.write(response.serialize().getBytes("UTF8"));
        	}
        	fos.close();
        }
    }
}
