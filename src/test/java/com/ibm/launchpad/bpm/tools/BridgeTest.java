/*
 * End-to-end tests of the bridge's main entry point. Each test writes a JSON request file, runs
 * main on it, and reads the matching .response.json file through Requests.runBridge. They check
 * PASS and FAIL results, how a method's argument error is reported, the masking of password fields
 * in the request file, and zip extraction through the dispatcher.
 */
package com.ibm.launchpad.bpm.tools;

import static com.ibm.launchpad.bpm.tools.Requests.dispatchObject;
import static com.ibm.launchpad.bpm.tools.Requests.encode;
import static com.ibm.launchpad.bpm.tools.Requests.object;
import static com.ibm.launchpad.bpm.tools.Requests.runBridge;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridgeTest {

	@TempDir
	Path dir;

	@Test
	void hostnameRequestFileGetsAPassResponseFile() throws Exception {
		// GET_HOSTNAME needs no data. The only expectation is a PASS with some non-blank host
		// name.
		JSONObject response = runBridge(dir.resolve("hostname.json"), object("method", "GET_HOSTNAME"));
		assertEquals("PASS", response.get("result"));
		assertFalse(((String) response.get("data")).isBlank());
	}

	@Test
	void unknownMethodGetsAFailResponse() throws Exception {
		// An unknown method name does not throw out of main. It comes back as a FAIL whose message
		// includes the requested name.
		JSONObject response = runBridge(dir.resolve("unknown.json"), object("method", "NO_SUCH_METHOD"));
		assertEquals("FAIL", response.get("result"));
		assertTrue(((String) response.get("message")).contains("NO_SUCH_METHOD"));
	}

	@Test
	void missingParameterComesBackAsFailWithTheMethodsMessage() throws Exception {
		// zipFile is checked and decoded before targetDirectory, and the archive is opened only
		// after both checks pass. So the nonexistent a.zip is never touched, and the missing
		// target is what gets reported.
		JSONObject response = runBridge(dir.resolve("unzip.json"),
				object("method", "UNZIP_FILE", "data", object("zipFile", "a.zip")));
		assertEquals("FAIL", response.get("result"));
		// Through the bridge, the method's IllegalArgumentException message is carried over
		// verbatim as the FAIL message.
		assertEquals("No targetDirectory was provided", response.get("message"));
	}

	@Test
	void localhostCheckAnswersAndThePasswordsAreBlankedInTheRequestFile() throws Exception {
		Path request = dir.resolve("localhost.json");
		JSONObject response = runBridge(request, object("method", "TEST_LOCALHOST", "data",
				object("hostname", "127.0.0.1", "password", "secret", "dbPass", "other")));
		assertEquals(true, ((JSONObject) response.get("data")).get("isLocalhost"));

		// After running, the bridge has rewritten the request file: both password and dbPass are
		// replaced with eight asterisks, while other fields such as hostname keep their values.
		JSONObject data = (JSONObject) Requests.read(request).get("data");
		assertEquals("********", data.get("password"));
		assertEquals("********", data.get("dbPass"));
		assertEquals("127.0.0.1", data.get("hostname"));
	}

	@Test
	void unzipExtractsEveryEntryUnderTheTarget() throws Exception {
		// The spaces in both paths exercise decoding. URLEncoder turns my archive.zip into
		// my+archive.zip, and URLDecoder in UnzipFileMethod turns the plus back into a space.
		Path zip = dir.resolve("my archive.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("top.txt"));
			out.write("top".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("empty/"));
			// sub/ has no directory entry of its own, so getParentFile().mkdirs() in
			// UnzipFileMethod must create it.
			out.putNextEntry(new ZipEntry("sub/inner.txt"));
			out.write("inner".getBytes(StandardCharsets.UTF_8));
		}
		// The target does not exist yet. mkdirs on each entry's path creates it.
		Path target = dir.resolve("target dir");

		JSONObject data = dispatchObject("UNZIP_FILE",
				object("zipFile", encode(zip), "targetDirectory", encode(target)));

		assertEquals(true, data.get("unzipped"));
		// Only the two regular entries are counted. The empty/ directory entry is created but
		// skipped by continue before files++.
		assertEquals(2, data.get("files"));
		assertEquals("inner", Files.readString(target.resolve("sub/inner.txt")));
		assertEquals("top", Files.readString(target.resolve("top.txt")));
		assertTrue(Files.isDirectory(target.resolve("empty")));
	}
}
