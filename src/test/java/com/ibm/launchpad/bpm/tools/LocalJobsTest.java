/*
 * Exercises each dispatcher job that needs only this machine: path, user and service lookups,
 * directory checks, script writing and running, password encoding, and parsing of repository and
 * fix listings. Every test works inside a fresh temporary directory. The helpers in Requests send
 * each request the way the program does and fail unless the result is PASS. Several tests assume a
 * Unix-like system: /bin/sh scripts, a root user whose home is /root, and a services file listing
 * ssh on port 22.
 */
package com.ibm.launchpad.bpm.tools;

import static com.ibm.launchpad.bpm.tools.Requests.dispatch;
import static com.ibm.launchpad.bpm.tools.Requests.dispatchObject;
import static com.ibm.launchpad.bpm.tools.Requests.encode;
import static com.ibm.launchpad.bpm.tools.Requests.ids;
import static com.ibm.launchpad.bpm.tools.Requests.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.launchpad.bpm.tools.icmlhelpers.AvailablePackage;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job that works on this machine alone. */
class LocalJobsTest {

	@TempDir
	Path dir;

	/**
	 * Writes a /bin/sh script with the given body and marks it executable. The assertion fails
	 * early if the file system refuses the executable bit, instead of letting a later run fail
	 * obscurely.
	 */
	private Path script(String name, String body) throws Exception {
		Path script = dir.resolve(name);
		Files.writeString(script, "#!/bin/sh\n" + body + "\n");
		assertTrue(script.toFile().setExecutable(true));
		return script;
	}

	@Test
	void canonicalPathResolvesDotDot() throws Exception {
		// The path contains a space and is URL-encoded, so the job must decode it before resolving
		// a b/c/.. to a b.
		Files.createDirectories(dir.resolve("a b/c"));
		assertEquals(dir.resolve("a b").toFile().getCanonicalPath(),
				dispatch("GET_CANONICAL_PATH", encode(dir.resolve("a b/c/.."))));
	}

	@Test
	void rootHasAHomeDirectoryAndExists() throws Exception {
		assertEquals("/root", dispatchObject("GET_USERHOMEDIRECTORY", object("userid", "root")).get("homeDirectory"));
		assertEquals(true, dispatchObject("DOES_USERID_EXIST", object("userid", "root", "platform", "Linux")).get("isExists"));
		assertEquals(false, dispatchObject("DOES_USERID_EXIST",
				object("userid", "no_such_user_here", "platform", "Linux")).get("isExists"));
	}

	@Test
	void db2PortComesFromTheServicesFileElseTheDefault() throws Exception {
		// ssh is looked up in the services file and gives 22. An unknown service name falls back
		// to 50000. The port comes back as an Integer, which is what the int comparison needs.
		assertEquals(22, dispatch("GET_DB2PORT", object("servicename", "ssh")));
		assertEquals(50000, dispatch("GET_DB2PORT", object("servicename", "no-such-service")));
	}

	@Test
	void directoryExistsStatusAndDelete() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("my folder"));
		String location = encode(folder);

		// The same encoded location is reused for each operation, which is chosen by the operation
		// field.
		assertEquals(true, dispatchObject("TEST_DIRECTORY", object("location", location, "operation", "exists")).get("exists"));

		JSONObject status = dispatchObject("TEST_DIRECTORY", object("location", location, "operation", "status"));
		assertEquals(true, status.get("isEmpty"));
		assertEquals(true, status.get("isReadable"));
		assertEquals(true, status.get("isWritable"));
		// availableSize is returned as a Long, so the cast is required before comparing.
		assertTrue((Long) status.get("availableSize") > 0);

		Files.writeString(folder.resolve("f.txt"), "x");
		assertEquals(false, dispatchObject("TEST_DIRECTORY", object("location", location, "operation", "status")).get("isEmpty"));
		// Asking for the status of a regular file also reports isEmpty false.
		assertEquals(false, dispatchObject("TEST_DIRECTORY",
				object("location", encode(folder.resolve("f.txt")), "operation", "status")).get("isEmpty"));
		// Delete refuses a non-empty directory (deleted false) and removes the directory once it
		// is empty.
		assertEquals(false, dispatchObject("TEST_DIRECTORY", object("location", location, "operation", "delete")).get("deleted"));
		Files.delete(folder.resolve("f.txt"));
		assertEquals(true, dispatchObject("TEST_DIRECTORY", object("location", location, "operation", "delete")).get("deleted"));
		assertFalse(Files.exists(folder));
	}

	@Test
	void dynamicScriptIsWrittenWithItsEncodesReplaced() throws Exception {
		Path file = dir.resolve("run.sh");
		// Each value in encodes is URL-decoded and substituted for its token in content. For
		// example, %2Fopt%2Fmy%20app becomes /opt/my app and gr%C3%BC%C3%9F becomes grüß. The file
		// is written in the requested UTF-16LE encoding, and the job returns the file name.
		Object name = dispatch("CREATE_DYNAMIC_SCRIPT", object("fileName", file.toString(), "content",
				"cd @HOME@ && echo @WORD@", "encoding", "UTF-16LE", "encodes",
				object("@HOME@", "%2Fopt%2Fmy%20app", "@WORD@", "gr%C3%BC%C3%9F")));
		assertEquals(file.toString(), name);
		assertEquals("cd /opt/my app && echo grüß", new String(Files.readAllBytes(file), StandardCharsets.UTF_16LE));
		// When the parent directory is missing, FileNotFoundException escapes dispatch unwrapped.
		assertThrows(FileNotFoundException.class, () -> dispatch("CREATE_DYNAMIC_SCRIPT", object("fileName",
				dir.resolve("missing/run.sh").toString(), "content", "x", "encoding", "", "encodes", object())));
	}

	@Test
	void passwordIsValidWhenTheProgramExitsWithOne() throws Exception {
		// The job treats exit code 1 as a valid password. The script exits 1 only when given admin
		// and secret, so the wrong password gets exit 0 and isValid false.
		Path valid = script("valid.sh", "[ \"$1\" = admin ] && [ \"$2\" = secret ] && exit 1; exit 0");
		assertEquals(true, dispatchObject("TEST_PASSWORD", object("userid", "admin", "password", "secret",
				"platform", "Linux", "location", valid.toString())).get("isValid"));
		assertEquals(false, dispatchObject("TEST_PASSWORD", object("userid", "admin", "password", "wrong",
				"platform", "Linux", "location", valid.toString())).get("isValid"));
		// on Windows too the program is started itself, with the user and password as its arguments
		assertEquals(true, dispatchObject("TEST_PASSWORD", object("userid", "admin", "password", "secret",
				"platform", "Windows", "location", valid.toString())).get("isValid"));
	}

	@Test
	void updateLaunchpadRunsTheProgramWithThePackage() throws Exception {
		Path out = dir.resolve("args.txt");
		Path launchpad = script("launchpad.sh", "echo \"$1 $2\" > '" + out + "'");
		// The job reports executed true without waiting for the program. The program receives
		// LaunchPadUpdateSite and the package path as its two arguments.
		JSONObject data = dispatchObject("UPDATE_LAUNCHPAD",
				object("launchpadLocation", launchpad.toString(), "launchpadUpdatePackage", "/tmp/lp.zip"));
		assertEquals(true, data.get("executed"));
		// Polls up to 100 times at 50 ms, about 5 seconds, until the script has written a
		// non-empty file, because it runs asynchronously.
		for (int i = 0; i < 100 && !(Files.exists(out) && Files.size(out) > 0); i++) {
			Thread.sleep(50);
		}
		assertEquals("LaunchPadUpdateSite /tmp/lp.zip\n", Files.readString(out));
	}

	@Test
	void wasArchComesFromTheNativeJavaHeader() throws Exception {
		// The job is given the was directory and reads java/bin/java below it.
		Path java = Files.createDirectories(dir.resolve("was/java/bin")).resolve("java");
		Files.write(java, new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1, 0 });
		assertEquals("32", dispatch("GET_WASARCH", dir.resolve("was").toString()));
	}

	@Test
	void encodedPasswordIsNotThePlainPassword() throws Exception {
		// The only expectation is a non-blank result that differs from the input. The encoding
		// scheme itself is not checked.
		Object encoded = dispatch("ENCODE_PASSWORD", "s3cret");
		assertFalse(((String) encoded).isBlank());
		assertNotEquals("s3cret", encoded);
	}

	@Test
	void installOfferingsInfoReadsTheFirstOfferingOfEachFile() throws Exception {
		Path was = dir.resolve("was installed.xml");
		// Only the first offering of each file is reported. The second offering, other, in the WAS
		// file is ignored. The file name contains a space but is passed as a plain, unencoded
		// path.
		Files.writeString(was, "<repositoryDigest><offering id='com.example.was' version='8.5.5000.20130514_1044'/>"
				+ "<offering id='other' version='1'/></repositoryDigest>");
		Path inst = dir.resolve("inst.xml");
		Files.writeString(inst, "<repositoryDigest><offering id='com.example.bpm' version='8.5.0.20130504_2000'/></repositoryDigest>");

		JSONObject data = dispatchObject("GET_INSTALL_OFFERINGS_INFO",
				object("wasInstallRepositoryXmlFile", was.toString(), "instInstallRepositoryXmlFile", inst.toString()));
		assertEquals("com.example.was", data.get("wasOfferigId"));
		assertEquals("8.5.5000.20130514_1044", data.get("wasOfferingVersion"));
		assertEquals("com.example.bpm", data.get("instOfferigId"));
		assertEquals("8.5.0.20130504_2000", data.get("instOfferingVersion"));
		assertEquals(0, ((JSONArray) data.get("issues")).size());
	}

	@Test
	void applicableFixesAreTheRecommendedOnesOncePerIdVersion() throws Exception {
		Path bpm = dir.resolve("bpm.txt");
		// Only lines marked recommended=true are kept. /repo/b repeats the id and version of
		// /repo/a and is dropped with a duplicate issue, and the two-segment line is logged as
		// malformed.
		Files.write(bpm, List.of("/repo/a : bpm.fix1_1.0 : recommended=true", "/repo/b : bpm.fix1_1.0 : recommended=true",
				"/repo/c : bpm.fix2_1.0 : recommended=false", "/repo/d : too few segments"));
		Path was = dir.resolve("was.txt");
		// A third segment that merely contains recommended=true still counts as recommended.
		Files.write(was, List.of("/repo/w : was.fix_2.0 : x recommended=true"));

		JSONObject data = dispatchObject("GET_APPLICABLE_FIXES",
				object("bpmFixesFile", bpm.toString(), "wasFixesFile", was.toString()));
		JSONArray bpmFixes = (JSONArray) data.get("bpmFixes");
		assertEquals(1, bpmFixes.size());
		assertEquals(object("repository", "/repo/a", "ifixOfferingIdVersion", "bpm.fix1_1.0"), bpmFixes.get(0));
		assertEquals(object("repository", "/repo/w", "ifixOfferingIdVersion", "was.fix_2.0"),
				((JSONArray) data.get("wasFixes")).get(0));
		// Issues are listed in the order they were logged: the duplicate first, then the bad line.
		assertEquals(List.of("MSGID_FIX_DUPLICATE_OFFERING_ID_VERSION_FOUND", "MSGID_FIXPACK_FILE_WRONG_NUM_SEGMENTS"),
				ids((JSONArray) data.get("issues")));
	}

	@Test
	void applicableFixpacksAreTheNewestBpmAndTheSameWas() throws Exception {
		Path listing = dir.resolve("available.txt");
		// Three BPM levels are offered, along with a WAS level matching the installed one and a
		// newer WAS level. The last line has only three segments.
		Files.write(listing, List.of("/r/old : com.example.bpm_8.5.0.20130101 : BPM : 8.5.0",
				"/r/new : com.example.bpm_8.5.5.20140101 : BPM : 8.5.5",
				"/r/newer : com.example.bpm_8.5.6.20150101 : BPM : 8.5.6",
				"/r/was : com.example.was_8.5.5.20140101 : WAS : 8.5.5",
				"/r/was2 : com.example.was_8.5.6.20150101 : WAS : 8.5.6", "/r/bad : com.example.bpm_9.0.0 : BPM"));

		JSONObject data = dispatchObject("GET_APPLICABLE_FIXPACKS", object("availableUpdatesFile", listing.toString(),
				"instOfferingId", "com.example.bpm", "instVersion", "8.5.0.20130101", "wasOfferingId", "com.example.was",
				"wasVersion", "8.5.5.20140101"));
		// The newest BPM, 8.5.6, is chosen over 8.5.5.
		assertEquals("com.example.bpm_8.5.6.20150101", data.get("targetInstIdVersion"));
		assertEquals("/r/newer", data.get("targetInstRepository"));
		// WAS stays at the installed 8.5.5 even though 8.5.6 is listed.
		assertEquals("com.example.was_8.5.5.20140101", data.get("targetWasIdVersion"));
		assertEquals("/r/was", data.get("targetWasRepository"));
		assertEquals(List.of("MSGID_FIXPACK_FILE_WRONG_NUM_SEGMENTS"), ids((JSONArray) data.get("issues")));
	}

	@Test
	void mappingsFileGetsOneLinePerKey() throws Exception {
		Path mappings = dir.resolve("new/mappings.properties");
		// The parent folder new does not exist beforehand, so main must create it.
		GetConfigPropertiesFileName.main(new String[] { mappings.toString() });
		List<String> lines = Files.readAllLines(mappings);
		assertEquals(25, lines.size());
		assertEquals(25, lines.stream().map(line -> line.substring(0, line.indexOf('='))).distinct().count());
		// Expects 25 distinct keys, one per line, with IID_UTE written last.
		assertTrue(lines.get(24).startsWith("IID_UTE="));
	}

	@Test
	void availablePackageIsTheHighestVersionOfTheId() throws Exception {
		// The listing is deliberately not sorted, with 8.0.3 in the middle and 8.0.2 last, so the
		// result must be the maximum and not the last match. Lines for other ids are ignored.
		String listing = String.join("\n", "/r/1 : com.example.nd_8.0.1.20110829_1838 : ND : 8.0.1",
				"/r/2 : com.example.nd_8.0.3.20120101 : ND : 8.0.3", "/r/3 : com.example.other_9.0.0 : Other : 9.0",
				"/r/4 : com.example.nd_8.0.2.20111212 : ND : 8.0.2");
		AvailablePackage highest = AvailablePackage.getAvailablePackagesForIdVersion("com.example.nd",
				new Version("8.0.0"), new ByteArrayInputStream(listing.getBytes(StandardCharsets.UTF_8)));
		JSONObject json = highest.getAsJSONOBject();
		assertEquals("/r/2", json.get(AvailablePackage.JSON_AVAIL_PCKG_KEY_REPOSITORY_PATH));
		assertEquals("com.example.nd", json.get(AvailablePackage.JSON_AVAIL_PCKG_KEY_ID));
		// The reported version keeps its qualifier after the service level.
		assertEquals("8.0.3.20120101", json.get(AvailablePackage.JSON_AVAIL_PCKG_KEY_VERSION));
		// An id with no matching line gives null rather than throwing.
		assertNull(AvailablePackage.getAvailablePackagesForIdVersion("none", new Version("1"),
				new ByteArrayInputStream(listing.getBytes(StandardCharsets.UTF_8))));
	}
}
