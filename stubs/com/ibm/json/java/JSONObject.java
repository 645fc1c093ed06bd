/*
 * Stand-in for the JSON library the bridge was built against, which is not to be had here.
 * It carries only the members the bridge calls and hands parsing and writing on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap {

	/** Builds nested objects as JSONObject and arrays as JSONArray. */
	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static JSONObject parse(Reader reader) throws IOException {
		try {
			return (JSONObject) new JSONParser().parse(reader, CONTAINERS);
		} catch (ParseException e) {
			throw new IOException("Invalid JSON: " + e, e);
		}
	}

	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return serialize();
	}
}
