package com.fr.report.cell;

/**
 * Reads and moves a cell along one direction: ROW_LEAD_Helper leads with the row (index = row,
 * opposite index = column), COL_LEAD_HELPER with the column.
 */
public abstract class CellHelper {

    /**
     * Lets one piece of code walk rows or columns alike by swapping the helper and not the code.
     */
    public static final CellHelper ROW_LEAD_Helper = new CellHelper() {
        public int getIndex(Cell cell) {
            return cell.getRow();
        }

        public int getOppositeIndex(Cell cell) {
            return cell.getColumn();
        }

        public int getSpan(Cell cell) {
            return cell.getRowSpan();
        }

        public int getOppositeSpan(Cell cell) {
            return cell.getColumnSpan();
        }

        // Turned back into (column, row, columnSpan, rowSpan), where the opposite index is the
        // column.
        public CellElement derive(CellElement cell, int oppositeIndex, int index, int oppositeSpan, int span) {
            return cell.deriveCellElement(oppositeIndex, index, oppositeSpan, span);
        }
    };

    public static final CellHelper COL_LEAD_HELPER = new CellHelper() {
        public int getIndex(Cell cell) {
            return cell.getColumn();
        }

        public int getOppositeIndex(Cell cell) {
            return cell.getRow();
        }

        public int getSpan(Cell cell) {
            return cell.getColumnSpan();
        }

        public int getOppositeSpan(Cell cell) {
            return cell.getRowSpan();
        }

        // The order is swapped here: derive(cell, 4, 2) on this helper gives column 2 and row 4.
        public CellElement derive(CellElement cell, int oppositeIndex, int index, int oppositeSpan, int span) {
            return cell.deriveCellElement(index, oppositeIndex, span, oppositeSpan);
        }
    };

    public abstract int getIndex(Cell cell);

    public abstract int getOppositeIndex(Cell cell);

    public abstract int getSpan(Cell cell);

    public abstract int getOppositeSpan(Cell cell);

    /**
     * A copy of the cell at the given opposite index and index, with the given spans.
     */
    public abstract CellElement derive(CellElement cell, int oppositeIndex, int index, int oppositeSpan, int span);

    /**
     * A copy of the cell at the given opposite index and index, keeping its spans.
     */
    public CellElement derive(CellElement cell, int oppositeIndex, int index) {
        // The spans are read through this helper, so each span stays on its own axis.
        return derive(cell, oppositeIndex, index, getOppositeSpan(cell), getSpan(cell));
    }
}
