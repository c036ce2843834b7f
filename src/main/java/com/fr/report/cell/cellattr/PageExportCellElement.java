package com.fr.report.cell.cellattr;

import com.fr.report.cell.AbstractCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.ResultCellElement;

/**
 * A cell of a page as it is painted or exported: a copy of the page's cell, with the broken-cell
 * information of a cell cut by the page edge.
 */
public class PageExportCellElement extends AbstractCellElement implements ResultCellElement {

    private BrokenCellInfo brokenCellInfo;

    /**
     * Copies position, span, value and style; the GUI attribute and hyperlinks reach their setters
     * only when not null.
     */
    public PageExportCellElement(CellElement cell) {
        super(cell.getColumn(), cell.getRow(), cell.getColumnSpan(), cell.getRowSpan(), cell.getValue());
        setStyle(cell.getStyle());
        if (cell.getCellGUIAttr() != null) {
            setCellGUIAttr(cell.getCellGUIAttr());
        }
        if (cell.getNameHyperlinkGroup() != null) {
            setNameHyperlinkGroup(cell.getNameHyperlinkGroup());
        }
        // Broken-cell information comes only from another export cell, and the same object is
        // shared.
        if (cell instanceof PageExportCellElement) {
            brokenCellInfo = ((PageExportCellElement) cell).brokenCellInfo;
        }
    }

    public BrokenCellInfo getBrokenCellInfo() {
        return brokenCellInfo;
    }

    public void setBrokenCellInfo(BrokenCellInfo brokenCellInfo) {
        this.brokenCellInfo = brokenCellInfo;
    }
}
