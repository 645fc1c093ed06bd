/*
 * Encodes a password by loading a password utility class by name and reflectively calling its
 * encode method, returning the input unchanged if that lookup or call fails in any way.
 */
package com.ibm.launchpad.bpm.tools;

import java.lang.reflect.Method;

public class EncodePasswordMethod implements JavascriptMethod {
	public static final EncodePasswordMethodFactory FACTORY = new EncodePasswordMethodFactory();
	public static class EncodePasswordMethodFactory implements JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new EncodePasswordMethod();
		}
	}

	public Object execute(Object input) {
		// Input must be a String; any other type throws ClassCastException before the blank check.
		String decodedPassword = (String)input;
		if (null == decodedPassword || decodedPassword.trim().length() < 1) {
			throw new IllegalArgumentException("No path was provided");
		} 		

		String encodedPassword = null;
		try {
			Class<?> clazz = Class.forName("com.ibm.bpm.config.util.security.PasswordUtil");
			// The utility class needs an accessible no-argument constructor, or this falls through
			// to the unencoded fallback.
			Object obj = clazz.newInstance();
			Method method = clazz.getMethod("encode", String.class);
			encodedPassword = (String)method.invoke(obj, decodedPassword);
		} catch (Exception e) {
			// The password utility is not available or failed,
			// in which case just don't encode
			encodedPassword = decodedPassword;
		}
		
		return encodedPassword;
	}
}
