package com.fr.report.elementcase;

import com.fr.data.TableDataSource;
import com.fr.privilege.finegrain.ColumnRowPrivilegeControl;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellElement;

/**
 * An element case of a template: its cells are template cells, its data sets come from a source.
 */
public interface TemplateElementCase extends ElementCase {

    /**
     * The cell at that place, typed as a template cell, for cases whose cells are all template
     * cells.
     */
    TemplateCellElement getTemplateCellElement(int column, int row);

    /**
     * Like removeCellElement(column, row), but returns the removed cell as a template cell.
     */
    TemplateCellElement removeTemplateCellElement(int column, int row);

    /**
     * Where the template's data sets are looked up.
     */
    TableDataSource getTableDataSource();

    /**
     * The roles that may not see the column; never null.
     */
    ColumnRowPrivilegeControl getColumnPrivilegeControl(int column);

    /**
     * The roles that may not see the row; never null.
     */
    ColumnRowPrivilegeControl getRowPrivilegeControl(int row);

    /**
     * Removes the floating element of the name; returns it, or null when there is none.
     */
    FloatElement removeFloatElement(String name);
}
