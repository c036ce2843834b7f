package com.fr.write.web.excel;

/** One Excel submit in progress: its state, when it was last dealt with, and its uploaded file. */
public class SubmitProcess {
	/**
	 * Both fields are only read here. The state stays 0, and dealTime is the creation time in
	 * milliseconds since the epoch.
	 */
	private int processState;
	private long dealTime = System.currentTimeMillis();
	private String filePath;

	public int getProcessState() {
		return processState;
	}

	public long getDealTime() {
		return dealTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
