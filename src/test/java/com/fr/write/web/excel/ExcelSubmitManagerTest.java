package com.fr.write.web.excel;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ExcelSubmitManagerTest {

	@Test
	public void taskQueueKeepsOrderPerProcess() {
		ExcelSubmitManager.addTaskQueue("p1", "t1");
		ExcelSubmitManager.addTaskQueue("p1", "t2");
		ExcelSubmitManager.addTaskQueue("p2", "t3");
		ExcelSubmitManager.addTaskQueue(null, "t4");
		ExcelSubmitManager.addTaskQueue("p1", null);
		assertTrue(ExcelSubmitManager.isAheadInQueue("p1", "t1"));
		assertFalse(ExcelSubmitManager.isAheadInQueue("p1", "t2"));
		assertTrue(ExcelSubmitManager.isAheadInQueue("p2", "t3"));
		assertFalse(ExcelSubmitManager.isAheadInQueue("p1", "t9"));
		assertFalse(ExcelSubmitManager.isAheadInQueue(null, "t4"));
		ExcelSubmitManager.removeTaskQueue("p1", "t1");
		assertTrue(ExcelSubmitManager.isAheadInQueue("p1", "t2"));
		ExcelSubmitManager.removeTaskQueue("p1", "t2");
		assertFalse(ExcelSubmitManager.isAheadInQueue("p1", "t2"));
	}

	@Test
	public void processRegistryFindsAndRemoves() throws Exception {
		SubmitProcess process = new SubmitProcess();
		ExcelSubmitManager.PROCESS_TABLE.put("42", process);
		assertSame(process, ExcelSubmitManager.getSubmitProcess("42"));
		assertNull(ExcelSubmitManager.getSubmitProcess(null));
		ExcelSubmitManager.removeSubmitProcess("42");
		assertNull(ExcelSubmitManager.getSubmitProcess("42"));
	}
}
