/*
 * Holds one end of a parsed cell reference: the target cell with optional left and up location
 * modifiers, a filter condition and a start/end pair, all kept as given and printed back in
 * formula syntax by toString.
 */
package com.fr.stable.script;

import com.fr.stable.ColumnRow;

/** One end of a cell reference: the cell, with its left/up location and its filter condition, as A2[B1:1;!0]{A2>0}. */
public class ColumnRowLiteral {
	private ColumnRow targetColumnRow;
	private ColumnRowLocation leftLocation;
	private ColumnRowLocation upLocation;
	private Node condition;
	private Node start;
	private Node end;

	public ColumnRowLiteral(ColumnRow targetColumnRow, ColumnRowLocation leftLocation, ColumnRowLocation upLocation,
							Node condition, Node start, Node end) {
		this.targetColumnRow = targetColumnRow;
		this.leftLocation = leftLocation;
		this.upLocation = upLocation;
		this.condition = condition;
		this.start = start;
		this.end = end;
	}

	public ColumnRow getTargetColumnRow() {
		return targetColumnRow;
	}

	public ColumnRowLocation getLeftLocation() {
		return leftLocation;
	}

	public ColumnRowLocation getUpLocation() {
		return upLocation;
	}

	public Node getCondition() {
		return condition;
	}

	public Node getStart() {
		return start;
	}

	public Node getEnd() {
		return end;
	}

	/** A plain cell, with no modifier. */
	public boolean isPureColumnRow() {
		// True only when all five modifiers are null; a reference such as A2[!0] is not pure,
		// since its left location is ALL.
		return leftLocation == null && upLocation == null && condition == null && start == null && end == null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(targetColumnRow.toString());
		// The brackets appear when either location is set; an up location alone prints as [;B1:1],
		// keeping the leading semicolon.
		if (leftLocation != null || upLocation != null) {
			sb.append('[');
			if (leftLocation != null) {
				sb.append(leftLocation);
			}
			if (upLocation != null) {
				sb.append(';').append(upLocation);
			}
			sb.append(']');
		}
		if (condition != null) {
			sb.append('{').append(condition).append('}');
		}
		// Start and end print as a second brace pair, either side left empty when null, e.g. {,3}.
		if (start != null || end != null) {
			sb.append('{').append(start == null ? "" : start.toString()).append(',').append(end == null ? "" : end.toString()).append('}');
		}
		return sb.toString();
	}
}
