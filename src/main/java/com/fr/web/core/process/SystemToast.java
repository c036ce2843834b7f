package com.fr.web.core.process;

import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;

import java.sql.Types;

/**
 * A message shown to a platform user about a task instance: the user, the task, the text and
 * the report to open.
 */
public class SystemToast {
    /**
     * Starts at -1, the value before an id is given.
     */
    private long id = -1;
    private long taskImplId;
    private long taskId;
    private long userId;
    private String userName;
    private String message;
    private String reportPath;

    /** The columns of a toast's table, one per field, for the table mapper of each kind of toast. */
    protected static FieldColumnMapper[] columnMappers() {
        // A new array on each call, so each table mapper gets its own. The names must match the
        // fields here; text columns take up to 255 characters, message up to 1024.
        return new FieldColumnMapper[]{
                new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                new CommonFieldColumnMapper("taskImplId", Types.BIGINT, new ColumnSize(8)),
                new CommonFieldColumnMapper("taskId", Types.BIGINT, new ColumnSize(8)),
                new CommonFieldColumnMapper("userId", Types.BIGINT, new ColumnSize(8)),
                new CommonFieldColumnMapper("userName", Types.VARCHAR, new ColumnSize(255)),
                new CommonFieldColumnMapper("message", Types.VARCHAR, new ColumnSize(1024)),
                new CommonFieldColumnMapper("reportPath", Types.VARCHAR, new ColumnSize(255))
        };
    }

    protected SystemToast() {
    }

    protected SystemToast(long taskImplId, long taskId, long userId, String userName, String message, String reportPath) {
        this.taskImplId = taskImplId;
        this.taskId = taskId;
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.reportPath = reportPath;
    }

    public long getId() {
        return id;
    }

    public long getTaskImplId() {
        return taskImplId;
    }
}
