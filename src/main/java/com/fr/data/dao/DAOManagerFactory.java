package com.fr.data.dao;

/** Creates DAO managers. */
public class DAOManagerFactory {
	private DAOManagerFactory() {
	}

	/** A manager storing the properties' mapped classes in their database over JDBC. */
	public static DataAccessObjectOperator createJDBCDAOManager(JDBCDAOProperties properties) {
		// A new operator on each call; no connection is opened until it is used.
		return new DataAccessObjectOperator(properties);
	}
}
