/*
 * Parses dotted version strings into three integer parts and checks a version against a bracketed
 * range such as "[1.5.1,3.5.2)". The constructor fills major, minor and service from up to three
 * tokens. tolerable strips the brackets, splits the range at the comma into a low and a high
 * Version, and tests the candidate against each bound with compare. compare orders versions by
 * major, then minor, then service, returning -1, 0 or 1. main runs a fixed table of cases through
 * testTolerance, which counts mismatches in the shared static failures counter.
 */
package com.ibm.launchpad.bpm.tools;

import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;



/**
 * Models a 3 digit version. i.e. major.minor.service
 * 3.2.105
 */


public class Version implements Comparator<Version>{
	
	public  static final String COPYRIGHT="(C) Copyright Example Vendor 2011."; 
	
	/**
	 * Mismatch count shared by every testTolerance call; main resets it to zero before its cases
	 * and prints it at the end.
	 */
	static int failures = 0;
	
	/**
	 * Each part stays 0 when the string has fewer tokens, so "7" parses as 7.0.0.
	 */
	private int v_major = 0;
	private int v_minor = 0;
	private int v_service = 0;
	public  static final  String v_verDelim = ".";
	public  static final  String v_tolDelim = ",";

	
	/**
	 * An opening "[" or closing "]" includes that bound in the range; an opening "(" or closing
	 * ")" excludes it.
	 */
	public static final String GT_inclusive="[";
	public static final String GT_exclusive="(";
	public static final String LT_inclusive="]";
	public static final String LT_exclusive=")";	

	/**
	 *  Construct a version from a String of the form "major.minor.service".  
	 *  
	 * @param versionString
	 */
	public Version(String versionString){
		// Tokens after the third are ignored, and StringTokenizer skips empty tokens, so "7..5"
		// reads as 7.5.0. A non-numeric token makes Integer.parseInt throw NumberFormatException,
		// and leading zeros parse away, so "0010" becomes 10.
		StringTokenizer st = new StringTokenizer(versionString, v_verDelim);
		if (st.hasMoreTokens()){
			//	set major
			String maj = st.nextToken();
			v_major = Integer.parseInt(maj);
		}
		if (st.hasMoreTokens()){
			String min = st.nextToken();
			v_minor = Integer.parseInt(min);
		}
		if (st.hasMoreTokens()){
			String service = st.nextToken();
			v_service = Integer.parseInt(service);
		}
	}

	
	/**
	 * determine if the given version is tolerable given the specified tolerance.
	 * @param versionToCheck
	 * @param tolerance
	 * @return
	 */
	public static boolean tolerable(Version versionToCheck, String tolerance){
		
		// Both bounds start inclusive and only "(" at the start or ")" at the end makes one
		// exclusive, so a range with no brackets at all, such as "1.0.0,2.0.0", is inclusive on
		// both ends.
		boolean gtInclusive=true;
		boolean ltInclusive=true;
		// Fewer than two characters cannot hold an opening and a closing bracket, so the check
		// fails outright.
		if (tolerance.length()< 2)
			return false;
		
		if (tolerance.startsWith(GT_exclusive))
			gtInclusive=false;
		if (tolerance.endsWith(LT_exclusive))
			ltInclusive=false;

		// Drops both the first and the last character, expecting the tolerance to be wrapped in a
		// pair; a closing bracket left without its opening one is dropped after that.
		if (tolerance.startsWith(GT_inclusive) || tolerance.startsWith(GT_exclusive))
			tolerance= tolerance.substring(1, tolerance.length() - 1);
		
		if (tolerance.endsWith(LT_inclusive) || tolerance.endsWith(LT_exclusive))
			tolerance= tolerance.substring(0, tolerance.length() - 1);
		
        // With no comma the only token is both first and last element, so "[7.5.1]" accepts just
        // 7.5.1; tokens between the first and last are ignored. "[]" strips to an empty string,
        // leaves the vector empty, and firstElement throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer (tolerance, v_tolDelim);
        Vector<String> strings = new Vector<String>();
        while (st.hasMoreElements())
            strings.add(st.nextToken());

        Version minTolerable = new Version(strings.firstElement());
        Version maxTolerable = new Version(strings.lastElement());

        //	deal with "="
		if (gtInclusive && minTolerable.compare(versionToCheck, minTolerable)< 0)
			return false;
		// compare reads only its two arguments, so calling it on minTolerable or maxTolerable
		// gives the same result; below zero means versionToCheck is lower. An exclusive lower
		// bound also rejects the equal case: 7.5.1000 against (7.5.1000,7.5.1001) compares as 0
		// here and fails.
		if (!gtInclusive && minTolerable.compare(versionToCheck, minTolerable)<=0)
			return false;
		if (ltInclusive && maxTolerable.compare(versionToCheck, maxTolerable) > 0)
			return false;
		// 7.5.1 against [7.5.0,7.5.1) passes the lower bound, but the upper compare returns 0 and
		// the exclusive test rejects it.
		if (!ltInclusive && maxTolerable.compare(versionToCheck, maxTolerable) >= 0)
			return false;	
		return true;
	}
	
	public int getV_major() {
		return v_major;
	}

	public int getV_minor() {
		return v_minor;
	}

	public int getV_service() {
		return v_service;
	}
	
	
	/**
	 * Compares all three parts; an object that is not a Version makes the cast throw
	 * ClassCastException, and a null obj leads to NullPointerException at the first getter.
	 */
	public boolean equals(Object obj){
		boolean equals = true;
		Version v = (Version)obj;
		if (getV_major() != v.getV_major())
			equals = false;
		if (getV_minor() != v.getV_minor())
			equals = false;
		if (getV_service() != v.getV_service())
			equals = false;
		return equals;
	}
	
	
	/**
	 * Returns -1 when arg0 is lower than arg1 and 1 when higher, decided by the first part that
	 * differs: 7.5.1 against 7.4.9 ties on major, then minor 5 over 4 gives 1 before service is
	 * looked at.
	 */
	@Override
	public int compare(Version arg0, Version arg1) {
		
		
		if (arg0.equals(arg1)) 
			return 0;
		
		
		if (arg1.getV_major() > arg0.getV_major())
			return -1;
		if (arg1.getV_major() < arg0.getV_major())
			return 1;
		if (arg1.getV_minor() > arg0.getV_minor())
			return -1;
		if (arg1.getV_minor() < arg0.getV_minor())
			return 1;
		if (arg1.getV_service() > arg0.getV_service())
			return -1;
		if (arg1.getV_service() < arg0.getV_service())
			return 1;
		return 0;
	} 


	public static void testTolerance(String version, String tolerance, boolean expectedResult){
		System.out.println("****************** BEGINNING TEST ******************");
		System.out.println("Testing version        : "+version);
		System.out.println("        tolerance      : "+tolerance);
		System.out.println("        expected result: "+expectedResult);	
		
		Version v = new Version(version);
		
		// actualResult holds whether tolerable agreed with the expected value, so a case expecting
		// false succeeds when the version is rejected.
		boolean actualResult = expectedResult == tolerable(v, tolerance);
		if (!actualResult) failures++;
		System.out.println("Result                 : "+ (actualResult ? "SUCCESS" : "---FAILURE----------------------------------------------------------------"));
		System.out.println("****************** FINISHED  TEST ******************");

	}
	
	
	// test driver
	public static void main(String[] args) {
		
		
		// Cases cover versions outside the range, each bracket pairing at the boundaries, and
		// four-digit service parts with leading zeros.
		failures = 0;
		testTolerance("7.5.1", "[1.5.1,3.5.2]",		false);
		testTolerance("7.5.1", "[1.5.1,3.5.2)",		false);
		testTolerance("7.5.1", "(1.5.1,3.5.2)",		false);
		testTolerance("7.5.1", "(1.5.1,3.5.2]",		false);
		
		testTolerance("7.5.1", "[0.1.0,0.0.1]",		false);
		testTolerance("7.5.1", "(6.4.8,8.0.0)",		true);
		testTolerance("7.5.1", "(0.0.0,8.0.0)",		true);
		testTolerance("7.5.1", "(0.1.0,8.0.0)",		true);
		testTolerance("7.5.1", "(0.1.0,0.0.1)",		false);
		testTolerance("7.5.1", "[7.5.0,7.5.1]",		true);
		testTolerance("7.5.1", "(7.5.0,7.5.1]",		true);
		testTolerance("7.5.1", "[7.5.1,7.5.2]",		true);
		testTolerance("7.5.1", "[7.5.0,7.5.1)",		false);
		
		testTolerance("7.5.1", "(7.5.0,7.5.1)",		false);
		testTolerance("7.5.1", "(7.5.1,7.5.2]",		false);
		testTolerance("7.5.1", "[8.5.1,9.5.2]",		false);
		testTolerance("7.5.1", "[8.5.1,9.5.2)",		false);
		
		testTolerance("7.5.1", "(8.5.1,9.5.2)",		false);
		testTolerance("7.5.1", "(8.5.1,9.5.2]",		false);

		testTolerance("7.5.1000", "[7.5.0,7.5.1000]",true);
		testTolerance("7.5.1000", "[7.5.1,7.5.1000]",true);
		testTolerance("7.5.1000", "[7.5.0001,7.5.1000]",true);
		testTolerance("7.5.1000", "[7.5.0010,7.5.1000]",true);
		testTolerance("7.5.1000", "[7.5.0101,7.5.1000]",true);
		testTolerance("7.5.1000", "[7.5.1000,7.5.1000)",false);
		testTolerance("7.5.1000", "[7.5.1000,7.5.1001)",true);
		testTolerance("7.5.1000", "(7.5.1000,7.5.1001)",false);
		testTolerance("7.5.1000", "(7.5.1000,7.5.1001]",false);
		testTolerance("7.5.1000", "(7.5.999,7.5.1001]",true);
		testTolerance("7.5.1000", "[7.5.1001,7.5.1002]",false);

		
		
		
		System.out.println("=================> "+failures+" failures!");

	

	}

	public String toString(){
		return "Version:(v_major="+v_major+
						", v_minor="+v_minor+
						", v_service="+v_service+")";
	}
}
