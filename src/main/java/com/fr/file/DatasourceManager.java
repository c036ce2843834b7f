package com.fr.file;

import com.fr.base.TableData;
import com.fr.data.impl.DBTableData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * The server's database connections and data sets.
 * A connection is named; its JDBC URL is the setting fr.db.NAME.url, else fr.db.url (default: an
 * embedded H2 database in memory), with the user fr.db.user (default "sa") and the password
 * fr.db.password (default empty). A server data set is a table of the server's database, by name.
 */
public class DatasourceManager {
	public static final String DEFAULT_CONNECTION = "default";
	private static final String DEFAULT_URL = "jdbc:h2:mem:fr;DB_CLOSE_DELAY=-1";
	/**
	 * Letters, digits and underscores only, not starting with a digit, because the name goes into
	 * the SQL text rather than being bound.
	 */
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final DatasourceManager INSTANCE = new DatasourceManager();

	private DatasourceManager() {
	}

	public static DatasourceManager getProviderInstance() {
		return INSTANCE;
	}

	/** The rows of the table of that name in the server's database; null if it is no name. */
	public TableData getTableData(String name) {
		if (name == null || !TABLE_NAME.matcher(name).matches()) {
			return null;
		}
		// Always on the default connection.
		return new DBTableData(DEFAULT_CONNECTION, "SELECT * FROM " + name);
	}

	/** A new JDBC connection of the named database; null names the default one. */
	public Connection getConnection(String name) throws SQLException {
		String url = System.getProperty("fr.db.url", DEFAULT_URL);
		if (name != null) {
			// A named URL falls back to fr.db.url, then to the in-memory H2 database.
			// DB_CLOSE_DELAY=-1 keeps that database alive after its last connection closes. User
			// and password are shared by all names.
			url = System.getProperty("fr.db." + name + ".url", url);
		}
		return DriverManager.getConnection(url, System.getProperty("fr.db.user", "sa"), System.getProperty("fr.db.password", ""));
	}
}
