/*
 * Stand-in for the configuration tool's logging helper, which belongs to the host program and is
 * not to be had here: it hands on to java.util.logging.
 */
package com.ibm.bpm.config.util.logging;

import java.util.logging.Logger;

public class LogHelper {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
