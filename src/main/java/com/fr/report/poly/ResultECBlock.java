package com.fr.report.poly;

import com.fr.page.ReportPageAttrProvider;
import com.fr.report.block.ElementCaseBlockImplement;
import com.fr.report.block.ResultBlock;
import com.fr.report.cell.CellElementCaseCreator;
import com.fr.report.cell.PageCellCaseCreator;
import com.fr.report.elementcase.ResultElementCase;

/**
 * The result of an element-case block: its cells, and for each result row and column the
 * template row and column it came from.
 */
public class ResultECBlock extends ElementCaseBlockImplement implements ResultElementCase, ResultBlock {

    /**
     * Both arrays are null until set, and are kept as given, not copied.
     */
    private int[] rowMappingArray;
    private int[] columnMappingArray;

    public ResultECBlock() {
        // Cells come from the page cell creator; subclasses pass their own through the protected
        // constructor.
        this(PageCellCaseCreator.getInstance());
    }

    protected ResultECBlock(CellElementCaseCreator creator) {
        super(creator);
    }

    public int[] getRowMappingArray() {
        return rowMappingArray;
    }

    public void setRowMappingArray(int[] rowMappingArray) {
        this.rowMappingArray = rowMappingArray;
    }

    public int[] getColumnMappingArray() {
        return columnMappingArray;
    }

    public void setColumnMappingArray(int[] columnMappingArray) {
        this.columnMappingArray = columnMappingArray;
    }

    /**
     * A block has no page attributes of its own: its sheet holds them.
     */
    public ReportPageAttrProvider getReportPageAttr() {
        return null;
    }

    public void recalculateCellCase() {
        // Recalculates the cells held by this block's cell case.
        getCellCase().recalculate();
    }
}
