package com.fr.report.cell;

import com.fr.form.ui.Widget;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ValueBoxCell;
import com.fr.stable.Constants;

/**
 * A result cell of data entry: its widget, the value it was calculated with (INIT_NULL until an
 * edit or a recalculation keeps it), whether its row or column was deleted, and its shown value.
 */
public abstract class AbstractWriteCellElement extends ValueBoxCell implements WriteCellElement, DynamicAttrElem, PresentValueElem {

    private Object oriValue = Constants.INIT_NULL;
    private boolean del;
    private boolean colDel;
    private Object presentValue;

    protected AbstractWriteCellElement(int[] rows, Object value, BoxRelationNode beFrom) {
        super(rows, value, beFrom);
    }

    public Widget getWidget() {
        return (Widget) getAttribute(CellElementAttribute.WIDGET);
    }

    public void setWidget(Widget widget) {
        setAttribute(CellElementAttribute.WIDGET, widget);
    }

    public boolean isDel() {
        return del;
    }

    public void setDel(boolean del) {
        this.del = del;
    }

    /**
     * A cell of a deleted row or column no longer counts in the formulas that read it.
     */
    public boolean isExist() {
        return !del;
    }

    public boolean isColDel() {
        return colDel;
    }

    public void setColDel(boolean colDel) {
        this.colDel = colDel;
    }

    public Object getOriValue() {
        return oriValue;
    }

    public void setOriValue(Object oriValue) {
        this.oriValue = oriValue;
    }

    public void setPresentValue(Object presentValue) {
        this.presentValue = presentValue;
    }

    /**
     * With a present, the value it shows.
     */
    public Object getShowValue() {
        return getPresent() == null ? super.getShowValue() : presentValue;
    }
}
