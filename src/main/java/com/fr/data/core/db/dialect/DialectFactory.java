package com.fr.data.core.db.dialect;

import java.sql.Connection;

/** The dialect of a connection's database. The server's database is its own H2, written in standard SQL. */
public class DialectFactory {
	/**
	 * One shared instance, returned for every connection.
	 */
	private static final Dialect STANDARD = new Dialect();

	private DialectFactory() {
	}

	public static Dialect generateDialect(Connection conn) {
		return STANDARD;
	}
}
