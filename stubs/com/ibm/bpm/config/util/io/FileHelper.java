/*
 * Stand-in for the configuration tool's file helper, which belongs to the host program and is not
 * to be had here.
 */
package com.ibm.bpm.config.util.io;

import java.io.File;
import java.io.IOException;

import com.ibm.bpm.config.util.ConfigException;

public class FileHelper {

	/** Creates the file, and any missing parent folders, unless it exists already. */
	public static void createFile(String fileName) throws ConfigException {
		File file = new File(fileName).getAbsoluteFile();
		try {
			file.getParentFile().mkdirs();
			if (!file.createNewFile() && !file.isFile()) {
				throw new IOException(fileName + " cannot be created");
			}
		} catch (IOException e) {
			throw new ConfigException("Cannot create " + fileName, e);
		}
	}
}
