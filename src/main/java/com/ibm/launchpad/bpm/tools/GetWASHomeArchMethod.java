package com.ibm.launchpad.bpm.tools;

import com.ibm.websphere.product.WASDirectory;

import java.io.IOException;

/**
 * 
 * Determine if the home is for a 64-bit or 32-bit variety of WAS
 *
 */
public class GetWASHomeArchMethod implements JavascriptMethod {

	
	public static final GetWASHomeArchMethodFactory FACTORY = new GetWASHomeArchMethodFactory();
	
	public static class GetWASHomeArchMethodFactory implements JavascriptMethod.JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetWASHomeArchMethod();
		}
	}
	
	/**
	 * A static field shared by all instances. Each execute call replaces it with the directory for
	 * its own input.
	 */
	protected static WASDirectory wasDirectory;
	
	/**
	 * Determine if the installation to which the provided Directory points is 32 or 64 bit format.
	 * 
	 * @see com.ibm.launchpad.bpm.tools.JavascriptMethod#execute(java.lang.Object)
	 * @throws IOException if problem reading dir or file names
	 */
	public Object execute(Object input) throws IOException {
		// The input must be the WAS home path as a String. Any other type throws
		// ClassCastException.
		String wasHome = (String) input;
		wasDirectory = new WASDirectory(wasHome);
		return wasDirectory.getOfficialArchNameFromNativeFile();
	}
}
