package com.fr.web.core.task;

/**
 * The progress of a long task (an Excel import) the browser polls: its state and how far it got
 * through the sheets and rows.
 */
public class TaskStatus {

	/** The key the status is passed under in the task's parameter map. */
	public static final String PARAMETER_KEY = "__task_status__";

	private short status;
	private int totalReports;
	private int currentReport;
	private int totalRows;
	private int currentRow;

	/**
	 * Sets the state and either the number of sheets (total) or the sheet reached; nothing
	 * without a status.
	 */
	public static void update(TaskStatus taskStatus, short status, boolean total, int value) {
		// A task run without a status passes null, and its updates are then dropped.
		if (taskStatus == null) {
			return;
		}
		// The state is set on every update; the total flag picks which count value goes to.
		taskStatus.status = status;
		if (total) {
			taskStatus.setTotalReports(value);
		} else {
			taskStatus.setCurrentReport(value);
		}
	}

	public void setTotalReports(int totalReports) {
		this.totalReports = totalReports;
	}

	public void setCurrentReport(int currentReport) {
		this.currentReport = currentReport;
	}

	/**
	 * Rows are set only through their own setters; update never touches them.
	 */
	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}
}
