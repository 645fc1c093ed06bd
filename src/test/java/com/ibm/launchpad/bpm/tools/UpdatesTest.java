/*
 * Covers the jobs that read update repositories. Each test points user.home at a fresh temporary
 * folder, where the jobs look up the named updates properties file. Repositories are either local
 * folders (plain paths or file: URLs) or a small HTTP site served on the loopback address. The
 * tests check which offerings, fixes, launchpad packages and repositories are chosen, and which
 * issues are logged. The original user.home is restored and any site stopped after each test.
 */
package com.ibm.launchpad.bpm.tools;

import static com.ibm.launchpad.bpm.tools.Requests.dispatchObject;
import static com.ibm.launchpad.bpm.tools.Requests.ids;
import static com.ibm.launchpad.bpm.tools.Requests.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that read update repositories, from local folders and from http sites on 127.0.0.1. */
class UpdatesTest {

	private static final String OFFERINGS = "<repository>"
			+ "<offering id='com.example.bpm' version='8.5.5.0'><baseOffering id='com.example.bpm' version='8.5.0.0'/>"
			+ "<dictionary lang='default'><property name='com.example.bpm.Offering.name' value='Example BPM'/></dictionary>"
			+ "</offering>"
			+ "<offering id='com.example.bpm' version='8.6.0.0'><baseOffering id='com.example.bpm' version='8.5.5.1'/></offering>"
			+ "</repository>";

	@TempDir
	Path home;

	private String userHome;
	private HttpServer site;

	@BeforeEach
	void pointUserHomeAtTheTemporaryFolder() {
		// The original value is kept so restore can put it back. Other tests in the same JVM read
		// this system property.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restore() {
		System.setProperty("user.home", userHome);
		if (site != null) {
			site.stop(0);
		}
	}

	/** Serves the files under root on 127.0.0.1; a folder answers 200 with no body. */
	private String serve(Path root) throws IOException {
		// Port 0 picks a free port, and binding to loopback keeps the site local. The handler
		// serves files under root.
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			// normalize collapses dot segments, and substring(1) drops the leading slash so the
			// path resolves under root.
			Path file = root.resolve(exchange.getRequestURI().normalize().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// A length of -1 sends no body. Folders answer 200 and anything else 404, which is
				// what makes a site URL count as valid or not.
				exchange.sendResponseHeaders(Files.isDirectory(file) ? 200 : 404, -1);
			}
			exchange.close();
		});
		site.start();
		return "http://127.0.0.1:" + site.getAddress().getPort();
	}

	private Path write(String relative, String content) throws IOException {
		Path file = home.resolve(relative);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		return file;
	}

	/**
	 * The file name is URL-encoded, with %20 for its space, and is resolved against user.home.
	 */
	private JSONObject fixpackRequest(String site) {
		return object("bpmUpdatesFile", "bpm%20updates.properties", "fixpackUpdateSite", site, "instOfferingId",
				"com.example.bpm", "instVersion", "8.5.0.0", "wasOfferingId", "com.example.was", "wasVersion", "8.5.5.0");
	}

	@Test
	void fixpacksFromALocalRepositoryKeepOnlyTheTolerableOffering() throws Exception {
		Path repo = write("repo/repository.xml", OFFERINGS).getParent();
		write("bpm updates.properties", "fixpack.local=" + repo + "\n");

		// The live site at port 1 is a placeholder. The expected single fix pack comes from the
		// local entry in the updates file.
		JSONObject data = dispatchObject("GET_FIXPACKS", fixpackRequest("http://127.0.0.1:1/unused"));
		JSONArray fixPacks = (JSONArray) data.get("fixPacks");
		assertEquals(1, fixPacks.size());
		JSONObject fixPack = (JSONObject) fixPacks.get(0);
		assertEquals("8.5.5.0", fixPack.get("version"));
		assertEquals("Example BPM", fixPack.get("offeringname"));
		assertEquals(repo.toString(), fixPack.get("repository"));
		assertEquals(true, fixPack.get("local"));
		assertTrue(ids((JSONArray) data.get("issues")).contains("MSG_FIXPACK_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE"));
	}

	@Test
	void fixpacksFromTheLiveHttpSiteWhenThereIsNoUpdatesFile() throws Exception {
		write("site/live/repository.xml", OFFERINGS);
		// No updates file is written here, so the live site is the only source.
		String live = serve(home.resolve("site")) + "/live";

		// Fix packs from the live site are marked local false, with the site URL as their
		// repository.
		JSONArray fixPacks = (JSONArray) dispatchObject("GET_FIXPACKS", fixpackRequest(live)).get("fixPacks");
		assertEquals(1, fixPacks.size());
		assertEquals(live, ((JSONObject) fixPacks.get(0)).get("repository"));
		assertEquals("8.5.5.0", ((JSONObject) fixPacks.get(0)).get("version"));
		assertEquals(false, ((JSONObject) fixPacks.get(0)).get("local"));
	}

	@Test
	void fixesAreTheOnesWhoseApplicabilityToleratesTheInstalledVersion() throws Exception {
		// repository.xml only names each fix and the file holding its applicability. IFJR2 is
		// listed first but its tolerance excludes 8.5.0.0.
		Path repo = write("fixes/repository.xml", "<repository>"
				+ "<fix id='8.5.0.0-WS-BPM-IFJR2' version='1'><file name='two.xml'/></fix>"
				+ "<fix id='8.5.0.0-WS-BPM-IFJR1' version='1'><file name='one.xml'/></fix></repository>").getParent();
		write("fixes/one.xml", "<fix><applicability><offering id='com.example.bpm' tolerance='[8.5.0,8.5.1)'/>"
				+ "</applicability></fix>");
		write("fixes/two.xml", "<fix><applicability><offering id='com.example.bpm' tolerance='[8.5.5,8.5.6)'/>"
				+ "</applicability></fix>");
		write("bpm updates.properties", "ifix.local=" + repo + "\n");

		JSONObject data = dispatchObject("GET_FIXES", object("bpmUpdatesFile", "bpm%20updates.properties",
				"ifixUpdateSite", "http://127.0.0.1:1/unused", "instOfferingId", "com.example.bpm", "instVersion",
				"8.5.0.0", "wasOfferingId", "com.example.was", "wasVersion", "8.5.5.0"));
		JSONArray fixes = (JSONArray) data.get("fixes");
		assertEquals(1, fixes.size());
		assertEquals("8.5.0.0-WS-BPM-IFJR1", ((JSONObject) fixes.get(0)).get("id"));
		assertEquals(true, ((JSONObject) fixes.get(0)).get("local"));
		assertTrue(ids((JSONArray) data.get("issues")).contains("MSG_FIX_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE"));
	}

	@Test
	void fileUrlRepositoriesAreReadLikePlainPaths() throws Exception {
		Path repo = write("furl/repository.xml", OFFERINGS.replace("</repository>",
				"<fix id='8.5.0.0-WS-BPM-IFJR1' version='1'><file name='one.xml'/></fix></repository>")).getParent();
		write("furl/one.xml", "<fix><applicability><offering id='com.example.bpm' tolerance='[8.5.0,8.5.1)'/>"
				+ "</applicability></fix>");
		// The file: prefix on both entries must be handled like a plain folder path.
		write("bpm updates.properties", "fixpack.furl=file:" + repo + "\nifix.furl=file:" + repo + "\n");

		JSONArray fixPacks = (JSONArray) dispatchObject("GET_FIXPACKS", fixpackRequest("http://127.0.0.1:1/unused"))
				.get("fixPacks");
		assertEquals(List.of("8.5.5.0"), fixPacks.stream().map(fixPack -> ((JSONObject) fixPack).get("version")).toList());
		// GET_FIXES needs only the ifix site, so the fix pack site is left null here.
		JSONObject fixRequest = fixpackRequest(null);
		fixRequest.put("ifixUpdateSite", "http://127.0.0.1:1/unused");
		JSONArray fixes = (JSONArray) dispatchObject("GET_FIXES", fixRequest).get("fixes");
		assertEquals(List.of("8.5.0.0-WS-BPM-IFJR1"), fixes.stream().map(fix -> ((JSONObject) fix).get("id")).toList());
	}

	/**
	 * Package definition with a trailing comma before the closing brace, as it would appear in an
	 * updates.pkg file.
	 */
	private static final String PACKAGE = "{\n\"version\":\"8.5.0.1.5\",\n\"url\":\"lp-8.5.0.1.5.zip\",\n}\n";

	/**
	 * The launchpad id carries the installed version 8.5.0.1.0. Only updates with the same first
	 * four parts count as having the same base.
	 */
	private JSONObject updatesRequest(String live) {
		return object("bpmUpdatesFile", "bpm%20updates.properties", "launchpadUpdateSite", live, "launchpadId",
				"bpmlp-8.5.0.1.0");
	}

	/** The newest update with the same base version whose package file is there; a: URL, c: plain path. */
	@Test
	void launchpadUpdateFromALocalRepositoryWithTheSameBaseVersion() throws Exception {
		// The keys are in the opposite order from PACKAGE, so fields must be read by name. The zip
		// named by url is present in this folder.
		Path repo = write("lp/updates.pkg", "{\n\"url\":\"lp-8.5.0.1.5.zip\",\"version\":\"8.5.0.1.5\",\n}\n").getParent();
		write("lp/lp-8.5.0.1.5.zip", "zip");
		// 8.5.0.2.0 has a different base version and is skipped.
		write("lp2/updates.pkg", PACKAGE.replace("8.5.0.1.5", "8.5.0.2.0"));
		// 8.5.0.1.9 is newer, but its package file is never written, so it is passed over.
		write("lp3/updates.pkg", PACKAGE.replace("8.5.0.1.5", "8.5.0.1.9"));
		write("bpm updates.properties", "launchpad.a=file:" + repo + "\nlaunchpad.b=" + home.resolve("lp2")
				+ "\nlaunchpad.c=" + home.resolve("lp3") + "\n");

		JSONObject launchpad = (JSONObject) dispatchObject("GET_UPDATES", updatesRequest("http://127.0.0.1:1/unused"))
				.get("launchpad");
		assertEquals("8.5.0.1.5", launchpad.get("version"));
		// Both paths are built from the repository folder with the file: prefix removed.
		assertEquals(repo + "/lp-8.5.0.1.5.zip", launchpad.get("pkgUrl"));
		assertEquals(repo + "/updates.pkg", launchpad.get("pkgDef"));
	}

	@Test
	void launchpadUpdateFromTheLiveSiteWhenTheFileHasNoLaunchpadEntries() throws Exception {
		write("site/lp/updates.pkg", PACKAGE);
		write("site/lp/lp-8.5.0.1.5.zip", "zip");
		// The file exists but has no launchpad entries, so the live site is used instead.
		write("bpm updates.properties", "fixpack.a=/somewhere\n");
		String live = serve(home.resolve("site")) + "/lp";

		JSONObject launchpad = (JSONObject) dispatchObject("GET_UPDATES", updatesRequest(live)).get("launchpad");
		assertEquals("8.5.0.1.5", launchpad.get("version"));
		assertEquals(live + "/lp-8.5.0.1.5.zip", launchpad.get("pkgUrl"));
	}

	@Test
	void availableRepositoriesKeepTheValidOnesAndCheckTheLiveSites() throws Exception {
		// A folder holding a repository.config file, even an empty one, counts as a valid
		// repository.
		Path valid = write("valid/repository.config", "").getParent();
		// The fixpack entry points at a folder that does not exist, so it is dropped from the
		// result.
		write("bpm updates.properties", "ifix.valid=" + valid + "\nfixpack.missing=" + home.resolve("missing") + "\n");
		write("site/was/index.html", "was");
		String base = serve(home.resolve("site"));

		JSONObject data = dispatchObject("GET_AVAILABLE_REPOSITORIES", object("bpmUpdatesFile",
				"bpm%20updates.properties", "wasLiveUpdateSite", base + "/was", "bpmLiveUpdateSite", base + "/bpm"));
		// Only the valid ifix folder survives. The fix pack list ends up empty.
		assertEquals(List.of(valid.toString()), data.get("ifixRepositories"));
		assertEquals(List.of(), data.get("fixPackRepositories"));
		// /was is a folder on the site and answers 200, while /bpm does not exist and answers 404.
		assertEquals(true, data.get("wasLiveUpdateSiteValid"));
		assertEquals(false, data.get("bpmLiveUpdateSiteValid"));
		assertEquals(true, data.get("bpmUpdatesPropertiesFileExists"));
		// Entries count even when none of their repositories turn out valid.
		assertEquals(true, data.get("bpmUpdatesPropertiesFileContainsFixOrFixPackEntries"));
	}
}
