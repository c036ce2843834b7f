package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DAOManagerFactory;
import com.fr.data.dao.DataAccessObjectOperator;
import com.fr.data.dao.DataAccessObjectSession;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class WriteStashDataTest {

	@Test
	public void stashIsSavedAndFoundByItsReportPath() throws Exception {
		System.setProperty("fr.platform.db", "jdbc:h2:mem:stash;DB_CLOSE_DELAY=-1");
		DataAccessObjectOperator operator = DAOManagerFactory.createJDBCDAOManager(new StashDataJDBCProperties());
		operator.checkTables();
		DataAccessObjectSession session = operator.startSession();
		try {
			long id = session.save(new WriteStashData("li01", "/sales.cpt", "[1]"));
			session.save(new WriteStashData("li02", "/cost.cpt", "[2]"));

			List found = session.listByFieldValue(WriteStashData.class, WriteStashData.REPORT_PATH, "/sales.cpt");
			assertEquals(1, found.size());
			WriteStashData stash = (WriteStashData) found.get(0);
			assertEquals(id, stash.getId());
			assertEquals("li01", stash.getUsername());
			assertEquals("[1]", stash.getData());
		} finally {
			session.closeSession();
		}
	}
}
