package com.ibm.launchpad.bpm.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Runtime method called by javascript
 */
public class HostnameMethod implements JavascriptMethod {

	public static final HostnameMethodFactory FACTORY = new HostnameMethodFactory();
	
	/**
	 * Class to perform final creation of the method
	 *
	 */
	public static class HostnameMethodFactory implements JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new HostnameMethod();
		}
	}
	
	/**
	 * Called by javascript 
	 * 
	 * @param input not used
	 * @return String that holds the local host name, or "localhost" if it cannot be determined
	 */
	public Object execute(Object input) {
		String hostname = null;
		try {
			InetAddress address = InetAddress.getLocalHost();
			// Returns the fully qualified name when a lookup finds one. Otherwise it returns the
			// address as text.
			hostname = address.getCanonicalHostName();
		} catch (UnknownHostException e) {
			// do nothing
		}
			
		// An unresolved host or a blank name falls back to "localhost".
		if (null == hostname || hostname.trim().length() < 1) {
			hostname = "localhost";
		}
		return hostname;
	}
}
