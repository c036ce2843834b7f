/*
 * Saves a log entry made from a message alone into an in-memory H2 platform database, reads it
 * back through the JDBC data-access layer and checks the JSON form of the stored entry.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.data.dao.DAOManagerFactory;
import com.fr.data.dao.DataAccessObjectOperator;
import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.dao.ProcessLogJDBCProperties;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProcessLogTest {

	/** An entry without an operator, such as a timer's, is kept and listed without one. */
	@Test
	public void entryWithoutAnOperatorIsListedWithoutOne() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the tables
		// checkTables makes are still there when the session saves.
		System.setProperty("fr.platform.db", "jdbc:h2:mem:processlog;DB_CLOSE_DELAY=-1");
		DataAccessObjectOperator operator = DAOManagerFactory.createJDBCDAOManager(new ProcessLogJDBCProperties());
		// Runs before the session starts, so the log table exists for save and findAll.
		operator.checkTables();
		DataAccessObjectSession session = operator.startSession();
		try {
			session.save(new ProcessLog("timer failed"));
			List logs = session.findAll(ProcessLog.class);
			assertEquals("timer failed", ((ProcessLog) logs.get(0)).createJSONObject().getString(ProcessLog.MESSAGE));
			// The key is left out of the JSON altogether rather than sent with an empty value.
			assertFalse(((ProcessLog) logs.get(0)).createJSONObject().has(ProcessLog.OPERATOR_NAME));
		} finally {
			session.closeSession();
		}
	}
}
