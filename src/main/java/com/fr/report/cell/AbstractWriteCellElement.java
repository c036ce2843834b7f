package com.fr.report.cell;

import com.fr.form.ui.Widget;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ValueBoxCell;
import com.fr.report.report.WriteECReport;
import com.fr.stable.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A result cell of data entry: its widget, the value it was calculated with (INIT_NULL until an
 * edit or a recalculation keeps it), whether its row or column was deleted, and its shown value.
 */
public abstract class AbstractWriteCellElement extends ValueBoxCell implements WriteCellElement, DynamicAttrElem, PresentValueElem {

    /**
     * INIT_NULL, not null, marks a value not yet kept, so a kept null can be told apart from none.
     */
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
        // Only the row flag counts here: a cell with only colDel set still exists.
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
        // With a present, the presented value is given even when it is null; without one, the
        // value as the superclass shows it.
        return getPresent() == null ? super.getShowValue() : presentValue;
    }

    /**
     * This cell, merged by an Excel import into the cell at (column, row) with the span columns
     * from column: the cells below it that it was the up parent of follow that cell.
     */
    public void doExcelImportWithUpSon(WriteECReport report, CellElement cell, int column, int row, int span) {
        CellElement merged = report.getCellElement(column, row);
        // The step stops when the target is not a box cell, or is this cell itself, since nothing
        // would move then.
        if (!(merged instanceof BoxCell) || merged == this) {
            return;
        }
        List<BoxRelationNode> sons = new ArrayList<BoxRelationNode>();
        // This covers the columns column to column+span-1 (for example, 2, 3 and 4 for column 2
        // and span 3), every row below the merged one.
        for (int c = column; c < column + span; c++) {
            for (int r = row + 1; r < report.getRowCount(); r++) {
                CellElement son = report.getCellElement(c, r);
                // Each node is taken once, even when several of its cells lie in the range.
                if (son instanceof BoxCell && ((BoxCell) son).getUpPE() == this && !sons.contains(((BoxCell) son).getBeFrom())) {
                    sons.add(((BoxCell) son).getBeFrom());
                }
            }
        }
        follow(sons, (BoxCell) merged, false);
    }

    /**
     * This cell, merged by an Excel import into the cell at (column, row) with the span rows from
     * row: the cells on its right that it was the left parent of follow that cell.
     */
    public void doExcelImportWithLeftSon(WriteECReport report, CellElement cell, int column, int row, int span) {
        CellElement merged = report.getCellElement(column, row);
        if (!(merged instanceof BoxCell) || merged == this) {
            return;
        }
        // A copy is taken before the cell's own list is cleared, so the nodes to move stay at
        // hand.
        List<BoxRelationNode> sons = getLeftSonBes() == null ? new ArrayList<BoxRelationNode>() : new ArrayList<BoxRelationNode>(getLeftSonBes());
        setLeftSonBe(null);
        follow(sons, (BoxCell) merged, true);
    }

    /**
     * The son nodes (made under this cell on its left or upper side) join the merged cell's node of
     * the same template cell, or hang on the merged cell where it has none; this cell is then no
     * longer one of the cells its node made, as a cell that the expansion merged is one cell.
     */
    private void follow(List<BoxRelationNode> sons, BoxCell merged, boolean left) {
        for (int i = 0; i < sons.size(); i++) {
            BoxRelationNode son = sons.get(i);
            BoxRelationNode joined = null;
            // The search is among the nodes of the same template block, and the last match wins
            // when there are several.
            for (BoxRelationNode node : son.getBEB().getBoxNodes()) {
                if (node != son && node.getLeftPE() == (left ? merged : son.getLeftPE()) && node.getUpPE() == (left ? son.getUpPE() : merged)) {
                    joined = node;
                }
            }
            if (joined != null) {
                // The son's result cells go to the matching node, and the son leaves the block, so
                // no two nodes hang on the same parents.
                joined.insert_more_ce(son.getResultBoxCE());
                son.getBEB().getBoxNodes().remove(son);
            } else if (left) {
                son.setLeftPE(merged);
            } else {
                son.setUpPE(merged);
            }
        }
        List<BoxCell> cells = getBeFrom().getResultBoxCE();
        // This cell is dropped from its node's results, and the remaining cells are numbered again
        // from 1. Three cells left get 1, 2 and 3.
        cells.remove(this);
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).mark_result_index(i + 1);
        }
    }
}
