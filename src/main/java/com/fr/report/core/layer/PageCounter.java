package com.fr.report.core.layer;

/**
 * The number of the page being made.
 */
public class PageCounter {
	/**
	 * Starts at 0 until set; nothing in this class advances it.
	 */
	private int pageNumber;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
