/*
 * Checks TEST_PC against an HTTP server started locally on a free port, covering a reachable host
 * with right and wrong passwords, a port where nothing listens, and a blank password.
 */
package com.ibm.launchpad.bpm.tools;

import static com.ibm.launchpad.bpm.tools.Requests.dispatchObject;
import static com.ibm.launchpad.bpm.tools.Requests.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import processcenter.ProcessCenterServer;

class ProcessCenterCheckTest {

	private static JSONObject request(int port, String password) {
		return object("hostname", "127.0.0.1", "port", String.valueOf(port), "username", "admin", "password",
				password);
	}

	@Test
	void loginSucceedsOnlyWithTheRightPassword() throws Exception {
		// The real password contains @ and a space, so the request must URL-encode it as
		// p%40ss%20word for the login to succeed.
		HttpServer server = ProcessCenterServer.start(0, "admin", "p@ss word");
		try {
			int port = server.getAddress().getPort();
			JSONObject right = dispatchObject("TEST_PC", request(port, "p%40ss%20word"));
			assertEquals(true, right.get("PC_HOST"));
			assertEquals(true, right.get("PC_LOGIN"));

			// A wrong password still reports PC_HOST true: reaching the host and logging in are
			// answered separately.
			JSONObject wrong = dispatchObject("TEST_PC", request(port, "wrong"));
			assertEquals(true, wrong.get("PC_HOST"));
			assertEquals(false, wrong.get("PC_LOGIN"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void closedPortIsNoHost() throws Exception {
		int closedPort = Requests.closedPort();
		// With no listener, both flags come back false instead of an error.
		JSONObject data = dispatchObject("TEST_PC", request(closedPort, "secret"));
		assertEquals(false, data.get("PC_HOST"));
		assertEquals(false, data.get("PC_LOGIN"));
	}

	@Test
	void missingPasswordIsRefused() {
		// A password of only a space counts as missing, and the error escapes dispatch as an
		// exception.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> JavascriptDispatcher.dispatch(object("method", "TEST_PC", "data", request(9080, " "))));
		assertEquals("No password was provided", e.getMessage());
	}
}
