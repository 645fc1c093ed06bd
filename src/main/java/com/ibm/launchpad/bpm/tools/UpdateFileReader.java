/*
 * Loads an update properties source (a local file, a URL, or three repository locations passed in
 * directly) into four string maps. The raw map keeps every key except layout-policy ones, spelled
 * as written. The other three hold the fix pack, fix and launchpad entries, keyed by the key with
 * its prefix removed. The file and URL constructors fill the maps through a parseFile overload
 * that clears all four maps and then runs the shared reader-based parse. The getters hand out
 * those same live maps, not copies.
 */
package com.ibm.launchpad.bpm.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class UpdateFileReader implements Constants{

	/**
	 * Both layout-policy prefixes are compared against the lower-cased key, so the filter is
	 * case-insensitive.
	 */
	private static final String LAYOUT_POLICY_PREFIX = "layoutpolicy";
	private static final String LAYOUT_POLICY_VERSION_PREFIX = "layoutpolicyversion";
	
	/**
	 * Hashtable rejects null keys and values, so every entry here needs a non-null key and value.
	 */
	protected Hashtable<String, String> rawPropertiesMap;
	protected Hashtable<String, String> fixPacksPropertiesMap;
	protected Hashtable<String, String> fixesPropertiesMap;
	protected Hashtable<String, String> launchpadPropertiesMap;
	/**
	 * Set only by the reader-based parse: true when the source held at least one property.
	 */
	protected boolean parsed = false;
	/**
	 * File length in bytes. Only the file-name constructor sets it, and it stays 0 otherwise.
	 */
	protected long size;
	
	public UpdateFileReader() {
		rawPropertiesMap = new Hashtable<String, String>();
		fixPacksPropertiesMap = new Hashtable<String, String>();
		fixesPropertiesMap = new Hashtable<String, String>();
		launchpadPropertiesMap = new Hashtable<String, String>();
	}

	/**
	 * A missing file is not an error: the maps stay empty, parsed stays false and size stays 0. A
	 * read failure surfaces as IllegalArgumentException from parseFile.
	 */
	public UpdateFileReader(String fileName) {
		this();
		File propFile = new File(fileName);
		if (propFile.exists()) {
			parseFile(fileName);
			size = propFile.length();
			
			// An empty file (size 0) is accepted. A file holding only comments or blank lines has
			// size > 0 but yields no property, so it is refused here.
			if (!parsed && size > 0) {
				throw new IllegalArgumentException("Invalid Properties file");
			}
		}
	}
	
	/**
	 * Stores each location under the empty-string key. Because Hashtable refuses null values, a
	 * null argument makes this constructor throw NullPointerException.
	 */
	public UpdateFileReader(String fixPackRep, String ifixRep, String launchpadRep) {
		this();
		clear();
		fixPacksPropertiesMap.put("", fixPackRep);
		fixesPropertiesMap.put("", ifixRep);
		launchpadPropertiesMap.put("", launchpadRep);
	}
	
	public UpdateFileReader(URL url) {
		this();
		parseFile(url);
	}
	
	/**
	 * All four getters return the internal maps themselves, so changes made by a caller show up in
	 * this reader.
	 */
	public Map<String, String> getFixPacks() {
		return fixPacksPropertiesMap;
	}
	
	public Map<String, String> getFixes() {
		return fixesPropertiesMap;
	}
	
	public Map<String, String> getLaunchpadFixes() {
		return launchpadPropertiesMap;
	}
	
	public Map<String, String> getRawProperties() {
		return rawPropertiesMap;
	}
	
	private void parseFile(InputStreamReader inpReader) throws IOException {
		Properties properties = new Properties();
		properties.load(inpReader);

		// Properties.load reads the whole source before this loop starts, so a read error never
		// leaves the maps half filled from this call.
		parsed = !properties.isEmpty();
		Iterator<Object> iterator = properties.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = properties.getProperty(key);
			// The prefixes are tested in this order and only the first match is used, so each key
			// lands in at most one typed map. Keys matching none of the prefixes go only to the
			// raw map.
			if (key.toLowerCase().startsWith(FIX_PACK_PREFIX)) {
				fixPacksPropertiesMap.put(Utility.removePrefix(key, FIX_PACK_PREFIX),value);
			} else if (key.toLowerCase().startsWith(FIX_PREFIX)) {
				fixesPropertiesMap.put(Utility.removePrefix(key, FIX_PREFIX), value);
			} else if (key.toLowerCase().startsWith(LAUNCHPAD_PREFIX)) {
				launchpadPropertiesMap.put(Utility.removePrefix(key, LAUNCHPAD_PREFIX), value);
			}

			// Filter out the layout policy entries
			if (!(key.toLowerCase().startsWith(LAYOUT_POLICY_PREFIX) || key
					.toLowerCase().startsWith(LAYOUT_POLICY_VERSION_PREFIX))) {
				// The raw map keeps the original key, prefix and case included. For example,
				// fixpack.one=/fp is stored as fixpack.one here and under the stripped key in the
				// fix pack map.
				rawPropertiesMap.put(key, value);
			}
		}
	}
	
	private void clear() {
		rawPropertiesMap.clear();
		fixPacksPropertiesMap.clear();
		fixesPropertiesMap.clear();
		launchpadPropertiesMap.clear();
	}
	
	/**
	 * Connect and read timeouts both use TIME_OUT. Any IOException is swallowed, so an unreachable
	 * URL leaves the maps empty and parsed false without throwing.
	 */
	private void parseFile(URL url) {
		clear();
		InputStreamReader inpReader = null;
		try {

			URLConnection conn = url.openConnection();
			// Without these timeouts, a URL that never answers could block the constructor
			// indefinitely.
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);

			// No charset is given, so the platform default decodes the stream.
			inpReader = new InputStreamReader(conn.getInputStream());
			try {
				parseFile(inpReader);
			} finally {
				inpReader.close();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Unlike the URL overload, an IOException here, including a file vanishing after the exists()
	 * check, becomes IllegalArgumentException.
	 */
	private void parseFile(String fileName) {
		clear();
		FileInputStream fileInpStr = null;
		InputStreamReader inpReader = null;
		try {
			fileInpStr = new FileInputStream(fileName);
			inpReader = new InputStreamReader(fileInpStr);

			try {
				parseFile(inpReader);
			} finally {
				// Closing the underlying FileInputStream releases the file. The InputStreamReader
				// wrapping it needs no separate close.
				fileInpStr.close();
			}
		} catch (IOException ex) {
			throw new IllegalArgumentException("Invalid Properties file");
		}
		
	}

	
}
