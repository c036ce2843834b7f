/*
 * A template element-case block: the template cell creator is passed to the base block, and the
 * template getters cast the base block's cells, so a non-template cell at that place would throw
 * ClassCastException.
 */
package com.fr.report.poly;

import com.fr.data.TableDataSource;
import com.fr.report.block.ElementCaseBlockImplement;
import com.fr.report.cell.TemplateCellCaseCreator;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.elementcase.TemplateElementCase;

/**
 * An element-case block of a template sheet made of several blocks; its data sets are the
 * sheet's.
 */
public class PolyECBlock extends ElementCaseBlockImplement implements TemplateElementCase {

    /**
     * Null unless assigned.
     */
    private TableDataSource tableDataSource;

    public PolyECBlock() {
        super(TemplateCellCaseCreator.getInstance());
    }

    public TemplateCellElement getTemplateCellElement(int column, int row) {
        return (TemplateCellElement) getCellElement(column, row);
    }

    public TemplateCellElement removeTemplateCellElement(int column, int row) {
        return (TemplateCellElement) removeCellElement(column, row);
    }

    public TableDataSource getTableDataSource() {
        return tableDataSource;
    }
}
