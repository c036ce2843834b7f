/*
 * Checks that ExcelSubmitManager queues tasks per process in arrival order: only the head task is
 * ahead, removing it lets the next one lead, and removing the last one drops the process from the
 * static PROCESS_TASK_QUEUE.
 */
package com.fr.write.web.excel;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExcelSubmitManagerTest {

    @Test
    public void tasksOfAProcessTakeTurns() {
        ExcelSubmitManager.addTaskQueue("p", "t1");
        ExcelSubmitManager.addTaskQueue("p", "t2");
        assertTrue(ExcelSubmitManager.isAheadInQueue("p", "t1"));
        assertFalse(ExcelSubmitManager.isAheadInQueue("p", "t2"));
        ExcelSubmitManager.removeTaskQueue("p", "t1");
        assertTrue(ExcelSubmitManager.isAheadInQueue("p", "t2"));
        ExcelSubmitManager.removeTaskQueue("p", "t2");
        // a process without tasks leaves no queue behind
        assertFalse(ExcelSubmitManager.PROCESS_TASK_QUEUE.containsKey("p"));
    }
}
