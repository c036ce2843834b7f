package com.fr.web.core.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The platform's own database (workflow, stashed data): an embedded H2.
 * Settings (system properties): fr.platform.db, its JDBC URL; by default the H2 file "platform"
 * in the server's folder fr.home (default "webroot").
 */
public class PlatformDB {
	/**
	 * Made once when the class loads; it holds no state, each connection is new.
	 */
	private static final PlatformDB DB = new PlatformDB();

	private PlatformDB() {
	}

	public static PlatformDB getDB() {
		return DB;
	}

	public Connection createConnection() throws SQLException {
		// A new connection on each call; the caller closes it.
		return DriverManager.getConnection(getURL());
	}

	/** Read at each connection, so that a changed setting holds from the next one. */
	private static String getURL() {
		String url = System.getProperty("fr.platform.db");
		if (url != null) {
			return url;
		}
		File home = new File(System.getProperty("fr.home", "webroot"));
		// Absolute path, so the database file does not move with the working directory at connect
		// time; a relative fr.home is resolved against it here.
		return "jdbc:h2:" + new File(home, "platform").getAbsolutePath();
	}
}
