/*
 * Stand-in for the configuration tool's password utility, which belongs to the host program and
 * is not to be had here. It encodes a password as Base64 of its UTF-8 bytes, so that it no longer
 * stands as plain text.
 */
package com.ibm.bpm.config.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtil {

	public String encode(String password) {
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
}
