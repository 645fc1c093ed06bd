/*
 * Stand-in for the configuration tool's database types, which belong to the host program and are not
 * to be had here: the values the mappings writer names.
 */
package com.ibm.bpm.config.model.simpleType;

public enum DbType {
	DB2, Oracle, SQLServer
}
