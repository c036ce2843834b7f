package com.fr.io.importer;

/**
 * An Excel file that cannot be matched to the data-entry report it is imported into.
 */
public class WriteExcelImportException extends Exception {

	/**
	 * Checked, so every caller of an import must handle it.
	 */
	public WriteExcelImportException(String message) {
		super(message);
	}
}
