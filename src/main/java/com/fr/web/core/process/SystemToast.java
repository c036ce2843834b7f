package com.fr.web.core.process;

/**
 * A message shown to a platform user about a task instance: the user, the task, the text and
 * the report to open.
 */
public class SystemToast {
    private long id = -1;
    private long taskImplId;
    private long taskId;
    private long userId;
    private String userName;
    private String message;
    private String reportPath;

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
