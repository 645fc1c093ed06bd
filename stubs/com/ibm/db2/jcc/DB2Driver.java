/*
 * Stand-in for the DB2 JDBC driver, which belongs to the database's maker and is not to be had
 * here. It takes jdbc:db2://host:port/db URLs and hands them on to an H2 TCP server at the same
 * address, which stands in for the DB2 server. On connect it makes sure the part of DB2's SYSCAT
 * catalog that the bridge queries exists as views over H2's own catalog.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {

	private static final String PREFIX = "jdbc:db2:";

	/** The views that CATALOG creates in SYSCAT. */
	private static final int VIEWS = 3;

	private static final String[] CATALOG = {
			"CREATE SCHEMA IF NOT EXISTS SYSCAT",
			"CREATE VIEW IF NOT EXISTS SYSCAT.TABLES AS SELECT TABLE_NAME AS TABNAME FROM INFORMATION_SCHEMA.TABLES",
			"CREATE VIEW IF NOT EXISTS SYSCAT.BUFFERPOOLS AS SELECT CAST(SETTING_VALUE AS INT) AS PAGESIZE"
					+ " FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'info.PAGE_SIZE'",
			"CREATE VIEW IF NOT EXISTS SYSCAT.DBAUTH AS SELECT USER_NAME AS GRANTEE,"
					+ " CASE WHEN IS_ADMIN THEN 'Y' ELSE 'N' END AS DBADMAUTH FROM INFORMATION_SCHEMA.USERS",
			"GRANT SELECT ON SYSCAT.TABLES, SYSCAT.BUFFERPOOLS, SYSCAT.DBAUTH TO PUBLIC" };

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = DriverManager.getConnection("jdbc:h2:tcp:" + url.substring(PREFIX.length()), info);
		try {
			ensureCatalog(connection);
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	private static void ensureCatalog(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			ResultSet views = statement.executeQuery(
					"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'SYSCAT'");
			views.next();
			if (views.getInt(1) == VIEWS) {
				return;
			}
			for (String sql : CATALOG) {
				statement.execute(sql);
			}
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
