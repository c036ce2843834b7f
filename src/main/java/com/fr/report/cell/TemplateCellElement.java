package com.fr.report.cell;

import com.fr.base.present.Present;
import com.fr.privilege.finegrain.CellPrivilegeControl;
import com.fr.report.cell.cellattr.CellInsertPolicyAttr;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;

/**
 * A cell of a template: besides what every cell has, its conditional highlights, its present and
 * its widget.
 */
public interface TemplateCellElement extends CellElement, WidgetAttrElem {

    HighlightGroup getHighlightGroup();

    CellInsertPolicyAttr getCellInsertPolicyAttr();

    /**
     * Sets what cells of rows appended in data entry get; see CellInsertPolicyAttr.
     */
    void setCellInsertPolicyAttr(CellInsertPolicyAttr cellInsertPolicyAttr);

    /**
     * The roles that may not see the cell; never null.
     */
    CellPrivilegeControl getCellPrivilegeControl();

    Present getPresent();

    void setPresent(Present present);

    /** Above 0: the analysis view may sort the cell, in the order of getSortType. */
    int getAnalysisType();

    /**
     * Read together with getAnalysisType; matters only when that is above 0.
     */
    int getSortType();
}
