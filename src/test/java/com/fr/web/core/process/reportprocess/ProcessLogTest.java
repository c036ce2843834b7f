package com.fr.web.core.process.reportprocess;

import com.fr.data.dao.DAOManagerFactory;
import com.fr.data.dao.DataAccessObjectOperator;
import com.fr.data.dao.DataAccessObjectSession;
import com.fr.json.JSONObject;
import com.fr.web.core.process.reportprocess.dao.ProcessLogJDBCProperties;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProcessLogTest {

	@Test
	public void logIsSavedAndListedBackWithItsJSON() throws Exception {
		System.setProperty("fr.platform.db", "jdbc:h2:mem:processlog;DB_CLOSE_DELAY=-1");
		DataAccessObjectOperator operator = DAOManagerFactory.createJDBCDAOManager(new ProcessLogJDBCProperties());
		operator.checkTables();
		DataAccessObjectSession session = operator.startSession();
		try {
			ProcessLog log = new ProcessLog("li01", "Budget", "March", "passed");
			long id = session.save(log);
			assertEquals(id, log.getId());
			session.save(new ProcessLog("timer failed"));

			List logs = session.listAndSort(ProcessLog.class, ProcessLog.MESSAGE, true);
			assertEquals(2, logs.size());
			JSONObject json = new JSONObject(((ProcessLog) logs.get(0)).createJSONObject().toString());
			assertEquals(id, json.getLong("id"));
			assertEquals("li01", json.getString(ProcessLog.OPERATOR_NAME));
			assertEquals("March", json.getString(ProcessLog.TASK_NAME));
			assertEquals("passed", json.getString(ProcessLog.MESSAGE));
			assertFalse(((ProcessLog) logs.get(1)).createJSONObject().has(ProcessLog.OPERATOR_NAME));
		} finally {
			session.closeSession();
		}
	}
}
