package com.fr.general;

/** What the server records of its work (settings fr.log.*). */
public class LogConfig {
	private static final LogConfig INSTANCE = new LogConfig();

	private LogConfig() {
	}

	public static LogConfig getLogConfig() {
		return INSTANCE;
	}

	/** Whether executions in the analysis view are recorded (fr.log.recordExe4view, false by default). */
	public boolean isRecordExe4view() {
		// Boolean.getBoolean reads a system property; only "true", in any case, gives true.
		return Boolean.getBoolean("fr.log.recordExe4view");
	}

	/** Whether executions in page mode are recorded (fr.log.recordExe4page, false by default). */
	public boolean isRecordExe4page() {
		return Boolean.getBoolean("fr.log.recordExe4page");
	}
}
