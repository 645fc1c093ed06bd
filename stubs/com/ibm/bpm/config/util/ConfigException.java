/*
 * Stand-in for the configuration tool's checked exception, which belongs to the host program and
 * is not to be had here.
 */
package com.ibm.bpm.config.util;

@SuppressWarnings("serial")
public class ConfigException extends Exception {

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
