package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

public class AbstractMethod {
	// Returns value of property , but throws if value was not defined
	public String getRequiredParamValue(JSONObject jobj, String key) throws IllegalArgumentException{
		String val = (String) jobj.get(key);
		
		if (null == val || val.trim().length() <1) {
			throw new IllegalArgumentException("Required parameter was not supplied: " + key);
		}
		return val;		
	}
	
}
