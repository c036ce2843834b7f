package com.fr.report.cell;

import com.fr.base.Style;

/** A cell of a report. */
public interface CellElement {

	int getColumn();

	int getRow();

	int getColumnSpan();

	int getRowSpan();

	Object getValue();

	Style getStyle();
}
