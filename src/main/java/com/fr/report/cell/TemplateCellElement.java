package com.fr.report.cell;

import com.fr.base.present.Present;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;

/**
 * A cell of a template: besides what every cell has, how it expands, its conditional highlights
 * and its present.
 */
public interface TemplateCellElement extends CellElement, WidgetAttrElem {

    CellExpandAttr getCellExpandAttr();

    void setCellExpandAttr(CellExpandAttr cellExpandAttr);

    HighlightGroup getHighlightGroup();

    void setHighlightGroup(HighlightGroup highlightGroup);

    Present getPresent();

    void setPresent(Present present);
}
