/*
 * Pins down the rules the update jobs rely on: tolerance matching and ordering of versions, the
 * Version self-check, pruning of fix pack and fix lists, and how UpdateFileReader sorts its keys.
 * Each test calls these helpers directly, without the dispatcher.
 */
package com.ibm.launchpad.bpm.tools;

import static com.ibm.launchpad.bpm.tools.Requests.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the update jobs rest on: version tolerance, fix lists and the updates file. */
class RulesTest {

	private static final Version V751 = new Version("7.5.1");

	@Test
	void singleVersionToleranceAcceptsOnlyThatVersionAndAShortOneNothing() {
		// A bracketed single version tolerates exactly that version. A bare 7 tolerates nothing,
		// not even 7.5.1.
		assertTrue(Version.tolerable(V751, "[7.5.1]"));
		assertFalse(Version.tolerable(new Version("7.5.2"), "[7.5.1]"));
		assertFalse(Version.tolerable(V751, "7"));
	}

	@Test
	void compareOrdersByMajorMinorService() {
		// Parts compare as numbers, not text, so 5 < 10 gives -1.
		assertEquals(-1, V751.compare(new Version("7.5.1"), new Version("7.10.0")));
		assertEquals(1, V751.compare(new Version("8.0"), new Version("7.9.9")));
		// Leading zeros are ignored: 0001 equals 1, so the result is 0.
		assertEquals(0, V751.compare(new Version("7.5.0001"), new Version("7.5.1")));
	}

	@Test
	void versionSelfCheckEndsWithNoFailures() {
		Version.main(new String[0]);
		// failures is a static counter that Version.main is expected to leave at 0.
		assertEquals(0, Version.failures);
	}

	@Test
	void fixListsKeepTheHighestFixPackAndTheFirstFixOfEachId() {
		JSONArray fixPacks = new JSONArray();
		fixPacks.addAll(List.of(object("id", "a", "version", "8.5.0"), object("id", "b", "version", "1.0.0"),
				object("id", "a", "version", "8.5.5"), object("id", "a", "version", "8.5.1")));
		// For id a, only 8.5.5, the highest of 8.5.0, 8.5.5 and 8.5.1, is kept. The expected list
		// also shows the order: b before a.
		assertEquals(List.of(object("id", "b", "version", "1.0.0"), object("id", "a", "version", "8.5.5")),
				Utility.stripLowerLevelFixPacks(fixPacks));

		JSONArray fixes = new JSONArray();
		fixes.addAll(List.of(object("id", "x", "repository", "first"), object("id", "y", "repository", "r"),
				object("id", "x", "repository", "second")));
		// For duplicate ids, the first occurrence wins (repository first) and the original order
		// is kept.
		assertEquals(List.of(object("id", "x", "repository", "first"), object("id", "y", "repository", "r")),
				Utility.removeDuplicateFixes(fixes));
	}

	@Test
	void updatesFileSortsItsKeysAndLeavesLayoutPolicyOutOfTheRawMap(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("updates.properties");
		Files.writeString(file, "fixpack.one=/fp\nifix.two=/if\nlaunchpad.three=/lp\nlayoutpolicy=x\n"
				+ "layoutpolicyversion=1\nother=o\n");
		// The keys route by prefix into the three typed maps, with the prefix stripped.
		UpdateFileReader reader = new UpdateFileReader(file.toString());
		assertEquals(Map.of("one", "/fp"), reader.getFixPacks());
		assertEquals(Map.of("two", "/if"), reader.getFixes());
		assertEquals(Map.of("three", "/lp"), reader.getLaunchpadFixes());
		// Both layoutpolicy and layoutpolicyversion are left out. other matches no prefix and
		// appears only here.
		assertEquals(Map.of("fixpack.one", "/fp", "ifix.two", "/if", "launchpad.three", "/lp", "other", "o"),
				reader.getRawProperties());
	}
}
