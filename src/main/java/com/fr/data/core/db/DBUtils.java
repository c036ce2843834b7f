package com.fr.data.core.db;

import java.sql.Connection;
import java.sql.SQLException;

/** Database helpers. */
public class DBUtils {
	/** Starts the message of an error on a value that does not fit its column's type; the cell follows. */
	public static final String COLOMN_TYPE_PREFIX = "Column type mismatch: ";

	private DBUtils() {
	}

	/** Closes the connection, if any; a failure to close is ignored. */
	public static void closeConnection(Connection conn) {
		// Takes null, so a session that never opened a connection can still be closed.
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			// nothing more can be done with it
		}
	}
}
