package com.ibm.launchpad.bpm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Builds requests and sends them as the program does. */
final class Requests {

	private Requests() {
	}

	static JSONObject object(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	/** Dispatches a request and returns its data, failing unless the result is PASS. */
	static Object dispatch(String method, Object data) throws Exception {
		JSONObject response = JavascriptDispatcher.dispatch(object("method", method, "data", data));
		assertEquals("PASS", response.get("result"));
		return response.get("data");
	}

	static JSONObject dispatchObject(String method, Object data) throws Exception {
		return (JSONObject) dispatch(method, data);
	}

	/** Writes the request file, runs the bridge's main on it and reads the response file. */
	static JSONObject runBridge(Path requestFile, JSONObject request) throws Exception {
		Files.write(requestFile, request.serialize().getBytes(StandardCharsets.UTF_8));
		JavascriptBridge.main(new String[] { requestFile.toString() });
		String name = requestFile.getFileName().toString().replaceAll(".json$", "");
		return read(requestFile.resolveSibling(name + ".response.json"));
	}

	static JSONObject read(Path file) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file.toFile()),
				StandardCharsets.UTF_8)) {
			return JSONObject.parse(reader);
		}
	}

	/** The ids of the issues a method logged, in order. */
	static List<Object> ids(JSONArray issues) {
		return issues.stream().map(issue -> ((JSONObject) issue).get("id")).toList();
	}

	/** A port of this machine where nothing listens. */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String encode(Object path) {
		return URLEncoder.encode(path.toString(), StandardCharsets.UTF_8);
	}
}
