package com.fr.stable;

/** Sheet limits of Excel: 97-2003 (.xls) and 2007 (.xlsx). */
public class ExportConstants {
	/**
	 * These are counts, so the last index is one less: row 65535 and column 255 on .xls.
	 */
	public static final int MAX_ROWS = 65536;
	public static final int MAX_COLS = 256;
	public static final int MAX_ROWS_2007 = 1048576;
	public static final int MAX_COLS_2007 = 16384;

	private ExportConstants() {
	}
}
