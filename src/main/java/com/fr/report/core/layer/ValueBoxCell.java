package com.fr.report.core.layer;

/**
 * A result cell made from data: it keeps the data rows its value stands for, which restrict the
 * rows its child cells read from the same data set (null: no restriction).
 */
public class ValueBoxCell extends BoxCell {
	private int[] rows;

	public ValueBoxCell(int[] rows, Object value, BoxRelationNode beFrom) {
		super(value, beFrom);
		this.rows = rows;
	}

	public int[] getRows() {
		return rows;
	}

	/**
	 * Replacing rows changes which data rows the child cells may read.
	 */
	public void setRows(int[] rows) {
		this.rows = rows;
	}
}
