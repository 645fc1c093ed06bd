/*
 * Stand-in for the application server's product directory class, which belongs to the host
 * program and is not to be had here. It tells the architecture from the ELF header of the
 * server's native java executable.
 */
package com.ibm.websphere.product;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WASDirectory {

	private final String wasHome;

	public WASDirectory(String wasHome) {
		this.wasHome = wasHome;
	}

	/** Answers "64" or "32" from the ELF class byte of java/bin/java under the home. */
	public String getOfficialArchNameFromNativeFile() throws IOException {
		File nativeFile = new File(wasHome, "java/bin/java");
		byte[] header = new byte[5];
		try (InputStream in = new FileInputStream(nativeFile)) {
			if (in.readNBytes(header, 0, header.length) < header.length || header[0] != 0x7f
					|| header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
				throw new IOException(nativeFile + " is not an ELF executable");
			}
		}
		switch (header[4]) {
		case 1:
			return "32";
		case 2:
			return "64";
		default:
			throw new IOException(nativeFile + " has an unknown ELF class " + header[4]);
		}
	}
}
