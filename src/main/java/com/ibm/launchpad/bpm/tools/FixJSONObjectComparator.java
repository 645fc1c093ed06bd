package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

/**
 * Simple Comparator to facilitate sorting JSONObject instances based on a given key
 * in the JSON array. We are making the following assumption: the values being compared
 * have the following format: XX-string (effectively anything before the sigle dash
 * does not factor into the comparison; the string after the dash does)
 * 
 */
public class FixJSONObjectComparator implements Comparator<JSONObject> {
	public static final String COPYRIGHT = "(C) Copyright Example Co. 2011.";

	private static final String DASH = "-";
	
	private String m_keyToCompare = null;
	
	/**
	 * Constructor
	 * 
	 * @param keyToCompare
	 * (non-null, non-empty)
	 * 
	 * @throws IllegalArgumentException
	 */
	public FixJSONObjectComparator(String keyToCompare) {
		if (null == keyToCompare || keyToCompare.trim().length() < 1) {
			throw new IllegalArgumentException(keyToCompare);
		}
		
		m_keyToCompare = keyToCompare;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(JSONObject arg0, JSONObject arg1) {
		String s0 = (String)arg0.get(m_keyToCompare);
		String s1 = (String)arg1.get(m_keyToCompare);
		
		// We are making the following assumption: the values being compared
		// have the following format: XX-string (effectively anything before
		// the sigle dash does not factor in to the comparison; the string
		// after the dash does)
		int i0 = s0.indexOf(DASH);
		int i1 = s1.indexOf(DASH);
		if (-1 == i0) {
			// in this case the input is not well-formed...it sorts before well-formed input
			return (-1 == i1) ? 0 : -1; 
		} 
		if (-1 == i1) {
			// in this case the input is not well-formed...it sorts before well-formed input
			return 1; 
		} 
		
		s0 = s0.substring(i0);
		s1 = s1.substring(i1);
		return s0.compareTo(s1);
	}
}
