package com.fr.data.dao;

import java.sql.Connection;
import java.sql.SQLException;

/** What a JDBC DAO manager stores and where: the mapped classes and the database's connections. */
public interface JDBCDAOProperties {

	ObjectTableMapper[] getAllObjectTableMappers();

	/**
	 * Each returned connection is closed by its caller.
	 */
	Connection createConnection() throws SQLException;
}
