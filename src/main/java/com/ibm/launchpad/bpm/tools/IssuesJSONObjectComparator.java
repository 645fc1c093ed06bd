/*
 * Orders issue JSONObjects by the String value stored under one key, fixed at construction, so a
 * list of issues can be sorted by that field.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

/**
 * 
 * A Comparator for sorting JSONObjects by a specified key
 */
public class IssuesJSONObjectComparator implements Comparator<JSONObject> {
	
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011.";

	private String m_keyToCompare=null;
	
	public IssuesJSONObjectComparator(String keyToCompare) {
		// Null, empty or all-blank keys such as "  " are rejected up front.
		if ((null == keyToCompare) || (keyToCompare.trim().length() < 1)) {
			throw new IllegalArgumentException(keyToCompare);
		}
		this.m_keyToCompare = keyToCompare;
	}
	
	public int compare(JSONObject arg0, JSONObject arg1) {
		String s0 = (String) arg0.get(this.m_keyToCompare);
		String s1 = (String) arg1.get(this.m_keyToCompare);
		// Plain String order by character code, so "10" sorts before "9"; a missing key gives null
		// and compareTo then throws NullPointerException.
		return s0.compareTo(s1);
	}

}
