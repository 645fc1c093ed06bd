/*
 * Stand-in for the configuration tool's environment types, which belong to the host program and are not
 * to be had here: the values the mappings writer names.
 */
package com.ibm.bpm.config.model.simpleType;

public enum EnvironmentType {
	ProcessCenter, ProcessServer
}
