package com.fr.data;

import com.fr.base.Formula;

import java.util.Map;

/**
 * One check of a verify rule: its formula and message, how it came out, the result cells the
 * formula read and, where it failed, those cells by sheet index.
 */
public class VerifyResult {

	private final Formula formula;
	/**
	 * Not final: a check can replace the rule's message.
	 */
	private String message;
	/**
	 * Null until the check decides it.
	 */
	private Verifier.Status type;
	private String[] columnRows;
	private Map sheetColumnRowMap;

	public VerifyResult(Formula formula, String message) {
		this.formula = formula;
		this.message = message;
	}

	public Formula getFormula() {
		return formula;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Verifier.Status getType() {
		return type;
	}

	public void setType(Verifier.Status type) {
		this.type = type;
	}

	public String[] getColumnRows() {
		return columnRows;
	}

	public void setColumnRows(String[] columnRows) {
		this.columnRows = columnRows;
	}

	/**
	 * Set where the check failed: the failing cells by sheet index.
	 */
	public void setSheetColumnRowMap(Map sheetColumnRowMap) {
		this.sheetColumnRowMap = sheetColumnRowMap;
	}
}
