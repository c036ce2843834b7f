package com.fr.report.cell;

/**
 * A result cell of a data-entry report: its value can be edited and carries its widget.
 */
public interface WriteCellElement extends ResultCellElement, WidgetAttrElem {
}
