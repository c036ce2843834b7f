package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.process.SystemToast;

/**
 * A alert message to an undertaker of a task instance, stored in FR_PROCESS_ALERT.
 */
public class AlertToast extends SystemToast {
    /**
     * The same columns as every toast; only the table differs. Built when the class loads.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(AlertToast.class, new Table("FR_PROCESS_ALERT"),
            columnMappers());

    private AlertToast() {
    }

    public AlertToast(long taskImplId, long taskId, long userId, String userName, String message, String reportPath) {
        super(taskImplId, taskId, userId, userName, message, reportPath);
    }
}
