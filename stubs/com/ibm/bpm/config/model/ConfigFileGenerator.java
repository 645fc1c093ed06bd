/*
 * Stand-in for the configuration tool's file generator, which belongs to the host program and is
 * not to be had here. It names a properties file after every argument it is given, so that each
 * combination gets its own name.
 */
package com.ibm.bpm.config.model;

import com.ibm.bpm.config.model.simpleType.DbType;
import com.ibm.bpm.config.model.simpleType.DeType;
import com.ibm.bpm.config.model.simpleType.EnvironmentType;

public class ConfigFileGenerator {

	public static String getPropertyFileName(DeType deType, DbType dbType, boolean winAuth,
			EnvironmentType environmentType, int index) {
		return deType + "-" + environmentType + "-" + dbType + (winAuth ? "-WinAuth" : "") + "-" + index
				+ ".properties";
	}
}
