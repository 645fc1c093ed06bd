/*
 * Checks TEST_DATABASE against a real database reached over TCP. An in-process H2 server stands in
 * for the DB2 endpoint the request names. The test prepares a table, a second user and the
 * database's page size through a direct JDBC connection, then compares the method's answers for an
 * admin user, a plain user and a wrong password. A second test covers the missing-user argument
 * checks.
 */
package com.ibm.launchpad.bpm.tools;

import static com.ibm.launchpad.bpm.tools.Requests.dispatchObject;
import static com.ibm.launchpad.bpm.tools.Requests.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSONObject;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseCheckTest {

	@TempDir
	Path dir;

	/**
	 * All fields are strings, the port included, as the method expects to receive them.
	 */
	private static JSONObject db2Request(int port, String user, String password) {
		return object("dbType", "DB2", "dbHost", "127.0.0.1", "dbPort", String.valueOf(port), "dbName", "BPMDB",
				"dbUser", user, "dbPass", password);
	}

	@Test
	void db2AnswersWhatTheDatabaseHolds() throws Exception {
		// Port 0 lets the system pick a free port. -ifNotExists allows the remote connection below
		// to create BPMDB under the temporary base directory.
		Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.toString()).start();
		try {
			int port = server.getPort();
			int pageSize;
			// H2 makes the user that creates a database its admin, which is why db2admin later
			// reads back as isDbAdm true.
			try (Connection connection = DriverManager.getConnection(
					"jdbc:h2:tcp://127.0.0.1:" + port + "/BPMDB", "db2admin", "adminpw");
					Statement statement = connection.createStatement()) {
				statement.execute("CREATE TABLE LSW_SYSTEM(ID INT)");
				statement.execute("CREATE USER appuser PASSWORD 'apppw'");
				// The expected page size is read from the server itself rather than hard-coded, so
				// the assertion holds whatever default the server uses.
				ResultSet rs = statement.executeQuery(
						"SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'info.PAGE_SIZE'");
				rs.next();
				pageSize = rs.getInt(1);
			}

			// Expects doesExist, hasTables (from the LSW_SYSTEM table created above), the page
			// size and the admin flag, all from a single call.
			JSONObject admin = dispatchObject("TEST_DATABASE", db2Request(port, "db2admin", "adminpw"));
			assertEquals(true, admin.get("doesExist"));
			assertEquals(true, admin.get("hasTables"));
			assertEquals(pageSize, admin.get("pageSize"));
			assertEquals(true, admin.get("isDbAdm"));

			// appuser can log in but was created without admin rights.
			JSONObject user = dispatchObject("TEST_DATABASE", db2Request(port, "appuser", "apppw"));
			assertEquals(true, user.get("doesExist"));
			assertEquals(false, user.get("isDbAdm"));

			// A failed login is reported as the database not existing, rather than as an error.
			JSONObject wrongPassword = dispatchObject("TEST_DATABASE", db2Request(port, "appuser", "nope"));
			assertEquals(false, wrongPassword.get("doesExist"));
		} finally {
			server.stop();
		}
	}

	@Test
	void missingUserIsRefused() {
		JSONObject request = db2Request(50000, "x", "y");
		request.remove("dbUser");
		// Called without Requests.dispatch, the argument error escapes dispatch as an
		// IllegalArgumentException instead of coming back as a FAIL response.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> JavascriptDispatcher.dispatch(object("method", "TEST_DATABASE", "data", request)));
		assertEquals("No dbUser was provided", e.getMessage());

		// This MSSQL request lacks both dbUser and dbPass, yet the expected message names the
		// user.
		JSONObject mssql = object("dbType", "MSSQL", "dbHost", "127.0.0.1", "dbPort", "1433", "dbName", "BPMDB");
		e = assertThrows(IllegalArgumentException.class,
				() -> JavascriptDispatcher.dispatch(object("method", "TEST_DATABASE", "data", mssql)));
		assertEquals("No dbUser was provided", e.getMessage());
	}
}
