package com.fr.report.core.layer;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.headerfooter.FormulaHFElement;
import com.fr.base.headerfooter.HFElement;
import com.fr.base.headerfooter.ImageHFElement;
import com.fr.base.present.Present;
import com.fr.general.PageCalObj;
import com.fr.general.PageCalRelationRuntimeException;
import com.fr.page.ReportHFProvider;
import com.fr.report.ReportHelper;
import com.fr.report.cell.AbstractCellElement;
import com.fr.report.cell.Cell;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.reserve.ExecuteParameterMapNameSpace;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.script.Calculator;
import com.fr.script.CurrentValueNameSpace;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.ExTool;
import com.fr.stable.unit.UNIT;

import java.awt.Image;
import java.awt.Point;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class PageContext extends SheetExecutor {
    private TemplateReport report;

    private int rowCount;
    private int columnStart;

    private int rowEnd;
    private int currentIndex;

    private static final String DELIMITER = "_$_";

    private SheetSequenceExecutor sequenceExecutor;

    private ExTool exTool = new ExpandTool(this);

    private static final Object LIST_KEY = new Object();

    final PageHelpers ROW_HELPER = new PageHelpers(
            CellHelper.ROW_LEAD_Helper,
            CellElementCaseHelper.ROW_LEAD_HELPER,
            DirectionResolver.ROW,
            PageMapper.ROW,
            true
    ) {
    };

    private final PageHelpers colHelper = new PageHelpers(
            CellHelper.COL_LEAD_HELPER,
            CellElementCaseHelper.COL_LEAD_HELPER,
            DirectionResolver.COLUMN,
            PageMapper.COLUMN,
            false
    ) {
    };

    public final class PageSource implements CellCase {
        int[] rowIndexes;
        int[] columnIndexes;

        private BoxCell[][] cells;

        private class AllCellIterator extends BaseCellIterator {

            public AllCellIterator() {
                super();
                advance();
            }

            @Override
            protected void advance() {
                int i = currentColumn + 1;
                // After the first row the column restarts at 0. The starting position comes from
                // the base iterator's currentRow and currentColumn.
                for (int i1 = currentRow; i1 < cells.length; i1++) {
                    for (; i < cells[i1].length; i++) {
                        BoxCell a_ = cells[i1][i];
                        if (a_ != null && a_.getColumn() == i && a_.getRow() == i1) {
                            currentRow = i1;
                            currentColumn = i;
                            this.current = a_;
                            return;
                        }
                    }
                    i = 0;
                }
                this.current = null;
            }
        }

        private class ColumnCellIterator implements Iterator {
            private int column;
            private int row;
            private int nextRow;
            private CellElement current;

            ColumnCellIterator(int col) {
                row = -1;
                nextRow = 0;

                this.column = col;
                advance();
            }

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement result = current;
                advance();
                return result;
            }

            public void remove() {
                removeCell(column, row);
            }

            private void advance() {
                // The row of the visited slot is recorded before the anchor check, so remove()
                // acts on the most recently scanned row.
                while (nextRow < cells.length) {
                    BoxCell a_ = cells[nextRow][column];
                    row = nextRow;
                    nextRow++;
                    if (a_ != null && a_.getColumn() == column && a_.getRow() == row) {
                        current = a_;
                        return;
                    }
                }
                current = null;
            }
        }

        private class RowCellIterator implements Iterator {

            private int row;
            int column;

            int nextColumn;
            CellElement current;

            public RowCellIterator(int row) {
                column = -1;
                nextColumn = 0;

                this.row = row;
                advance();
            }

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement result = current;
                advance();
                return result;
            }

            public void remove() {
                removeCell(column, row);
            }

            private void advance() {
                // A row outside the grid gives an empty iteration instead of throwing.
                if (row >= 0 && row < cells.length) {
                    while (nextColumn < cells[row].length) {
                        BoxCell a_ = cells[row][nextColumn];
                        column = nextColumn;
                        nextColumn++;
                        if (a_ != null && a_.getColumn() == column && a_.getRow() == row) {
                            current = a_;
                            return;
                        }
                    }
                    current = null;
                } else {
                    current = null;
                }
            }
        }

        private void processCells(ElementCase ec, Actor actor, boolean reset) {
            // This expects the calculator to hold a LinkedList under LIST_KEY. renderCell adds and
            // removes cells on that list.
            LinkedList stack = (LinkedList) calculator.getAttribute(LIST_KEY);
            int mode = ReportUtils.getReportSettings(report).getShrinkToFitMode();
            BoxCell a_;
            int column;
            int row;
            int length = cells.length;

            for (row = 0; row < length; row++) {
                BoxCell[] cell = cells[row];
                int length2 = cell.length;
                for (column = 0; column < length2; column++) {
                    // A merged BoxCell is stored in every slot it spans. Only its anchor slot,
                    // where its own row and column match the loop indices, is processed, so each
                    // cell is handled once.
                    if (cell[column]!=null&&cell[column].getRow() == row&& cell[column].getColumn() == column) {
                        a_ = cell[column];
                        // The calculator's current ColumnRow is swapped in for this cell and
                        // restored afterwards, so the next cell starts from the same position.
                        ColumnRow currentCR = calculator.getCurrentColumnRow();
                        calculator.setCurrentColumnRow(a_.getColumnRowFrom());
                        renderCell(a_, stack, actor);
                        calculator.setCurrentColumnRow(currentCR);
                    }
                }
            }

            // The second pass runs only after every cell has been calculated. Formats, GUI
            // formulas and shrinking can then read the final values of other cells.
            for (row = 0, length = cells.length; row < length; row++) {
                BoxCell[] cell = cells[row];
                int length2 = cell.length;
                for (column = 0; column < length2; column++) {
                    if (cell[column]!=null&&cell[column].getRow() == row&& cell[column].getColumn() == column) {
                        a_ = cell[column];
                        ColumnRow currentCR = calculator.getCurrentColumnRow();
                        calculator.setCurrentColumnRow(a_.getColumnRowFrom());
                        if (!reset) {
                            evalGuiAttrFormulas(a_);
                            presentCell(a_, actor);
                            //伸缩尺寸
                            shrinkToFit(a_, ec, mode);
                        }
                        calculator.setCurrentColumnRow(currentCR);
                    }
                }
            }

            // This runs even when reset is true, while the per-cell steps above are skipped.
            ec.shrinkToFitPaper(calculator);
        }

        private void evalGuiAttrFormulas(BoxCell a_) {
            if (a_.getBeFrom().get_ce_from().getCellGUIAttr() != null) {
                Object value = a_.getValue();
                ColumnRow cr = null;
                CellGUIAttr cellGUIAttr = a_.getCellGUIAttr();

                //Tooltip 可能是公式
                if (StringUtils.isNotEmpty(cellGUIAttr.getTooltipText())) {
                    cr = ColumnRow.valueOf(a_.getColumn(), a_.getRow());
                    cellGUIAttr.setTooltipText(String.valueOf(this.evalTextFormula(cellGUIAttr.getTooltipText(), value, cr)));
                }


                //FileName 可能是公式
                String fileName = cellGUIAttr.getFileName();
                if (StringUtils.isNotEmpty(fileName)) {
                    cellGUIAttr.setFileName(String.valueOf(this.evalTextFormula(fileName, value, cr != null ? cr : ColumnRow.valueOf(a_.getColumn(), a_.getRow()))));
                }
            }
        }

        private Object evalTextFormula(String t, Object value, ColumnRow cr) {
            //以公式开头
            if (t != null && t.startsWith("=")) {
                // The namespace lets the formula refer to the cell's own value. It is always
                // popped in finally, including when evaluation throws.
                CurrentValueNameSpace space = new CurrentValueNameSpace(value);
                calculator.pushNameSpace(space);

                String tips = t.substring(1);
                // The ColumnRow attribute is set here and left on the calculator after evaluation.
                calculator.setAttribute(ColumnRow.class, cr);
                try {
                    return calculator.evalValue(tips);
                } catch (PageCalRelationRuntimeException se) {
                    return Primitive.ERROR_VALUE.toString();
                } catch (UtilEvalError e) {
                    FRContext.getLogger().error("Tooltip/FileName Formula Error, " + t + " : " + e.getMessage(), e);
                    return t;
                } finally {
                    calculator.removeNameSpace(space);
                }
            }
            return t;
        }

        private void shrinkToFit(BoxCell a_, ElementCase ec, int mode) {
            //隐藏处理
            if (a_.isWrite() && ((WriteCellElement) a_).isDel()) {
                if (((WriteCellElement) a_).isColDel()) {
                    //number of columns to hide
                    int cellSpan = a_.getColumnSpan();
                    for (int i = 0; i < cellSpan; i++) {
                        ec.setColumnWidth(a_.getColumn() + i, UNIT.ZERO);
                    }
                } else {
                    //number of rows to hide
                    int cellSpan = a_.getRowSpan();
                    for (int i = 0; i < cellSpan; i++) {
                        ec.setRowHeight(a_.getRow() + i, UNIT.ZERO);
                    }
                }
            }

            CellGUIAttr cellGUIAttr = a_.getCellGUIAttr();

            //无预览属性
            if (cellGUIAttr == null) {
                // Cells without GUI attributes follow the report mode only. Mode 1 fits row
                // height, mode 2 fits column width, and any other mode does nothing.
                if (mode == 1) {
                    ec.shrinkTOFitRowHeightForCellElement(a_);
                } else if (mode == 2) {
                    ec.shrinkTOFitColumnWidthForCellElement(a_);
                }
                return;
            }

            // Because && binds tighter than ||, adjust mode 1 always shrinks row height and adjust
            // mode 2 always shrinks column width. Adjust mode 3 follows the report mode. Cells
            // that are not both previewed and printed are not shrunk here.
            if (cellGUIAttr.isPreviewContent() && cellGUIAttr.isPrintContent()) {
                if (mode == 1 && cellGUIAttr.getAdjustMode() == 3
                        || cellGUIAttr.getAdjustMode() == 1) {
                    ec.shrinkTOFitRowHeightForCellElement(a_);
                } else if (mode == 2 && cellGUIAttr.getAdjustMode() == 3
                        || cellGUIAttr.getAdjustMode() == 2) {
                    ec.shrinkTOFitColumnWidthForCellElement(a_);
                }
                return;
            }
        }

        private void renderCell(BoxCell a_, LinkedList stack, Actor actor) {
            // The cell stays on the shared list only while highlight and calculation run for it.
            // Highlight runs before the value is calculated.
            stack.add(a_);
            executeHighlight(a_);
            CellCalculator.calculate(a_, calculator, actor);
            stack.remove(a_);
        }

        private Present getCellPresent(BoxCell a_) {
            //单元格自身的格式优先
            return a_.getPresent() != null ? a_.getPresent() : a_.getBeFrom().get_ce_from().getPresent();
        }

        private void presentCell(BoxCell a_, Actor actor) {
            // The cell's own format takes precedence over the template cell's. A cell with neither
            // is not presented.
            Present fmt = getCellPresent(a_);
            if (fmt == null) {
                return;
            }
            ColumnRow cur = ColumnRow.valueOf(a_.getColumn(), a_.getRow());
            fmt.analyzeCorrelative(calculator, exTool, cur);
            Object result = fmt.present(a_.getValue(), calculator, cur);
            actor.present(a_, fmt, result);
        }

        public Cell get(int col, int row) {
            // The grid is sized rowIndexes.length by columnIndexes.length, so those lengths bound
            // valid positions.
            if ((col >= 0 && col < columnIndexes.length) && (row >= 0 && row < rowIndexes.length)) {
                return cells[row][col];
            }
            return null;
        }

        private void fillCells(BoxCell a_) {
            for (int i = 0; i < a_.getRowSpan(); i++) {
                for (int j = 0; j < a_.getColumnSpan(); j++) {
                    cells[a_.getRow() + i][a_.getColumn() + j] = a_;
                }
            }
        }

        public void add(Cell element, boolean removeExisted) {
            if (element == null) {
                return;
            }
            if (!(element instanceof BoxCell)) {
                throw new UnsupportedOperationException();
            }
            BoxCell a_ = (BoxCell) element;
            int row = a_.getRow();
            int rowSpan = a_.getRowSpan();

            int column = a_.getColumn();
            int columnSpan = a_.getColumnSpan();
            // Cells with a negative position or a non-positive span are ignored silently.
            if (row < 0 || rowSpan <= 0 || column < 0 || columnSpan <= 0) {
                return;
            }

            // Every slot in the new footprint is cleared first. A merged cell that only overlaps
            // it is removed across its whole span.
            if (removeExisted) {
                for (int i = 0; i < rowSpan; i++) {
                    for (int j = 0; j < columnSpan; j++) {
                        removeCell(column + j, row + i);
                    }
                }
            }
            // No bounds check is made here. A span reaching past the grid throws
            // ArrayIndexOutOfBoundsException.
            fillCells(a_);
        }

        public Cell removeCell(int column, int row) {
            BoxCell a_ = getCell(row, column);
            if (a_ == null) {
                return null;
            }
            clearCell(a_);
            return a_;
        }

        private void clearCell(BoxCell a_) {
            int maxRow = a_.getRow() + a_.getRowSpan();
            int maxCol = a_.getColumn() + a_.getColumnSpan();
            for (int i = a_.getRow(); i < maxRow; i++) {
                for (int j = a_.getColumn(); j < maxCol; j++) {
                    // Only slots still pointing at this cell are cleared, so a cell that has since
                    // taken over part of the span keeps it.
                    if (cells[i][j] == a_) {
                        cells[i][j] = null;
                    }
                }
            }
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        public void insertRow(int indexRow) {
            throw new UnsupportedOperationException();
        }

        public int removeRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void insertColumn(int indexColumn) {
            throw new UnsupportedOperationException();
        }

        public Iterator cellIterator() {
            return new AllCellIterator();
        }

        public Iterator intersect(int startColumn, int startRow, int endColumnNum, int endRowNum) {
            return new RangeCellIterator(startColumn, startRow, endColumnNum, endRowNum);
        }

        public Iterator getColumn(int column) {
            return new ColumnCellIterator(column);
        }

        public Iterator getRow(int row) {
            return new RowCellIterator(row);
        }

        /**
         * The internal array is returned. Writing into it changes this grid's mapping.
         */
        public int[] getRows() {
            return rowIndexes;
        }

        public int getIndexRow(int rowIndex) {
            return rowAt(rowIndex);
        }

        public int[] getColumns() {
            return columnIndexes;
        }

        public int getIndexColumn(int columnIndex) {
            return columnAt(columnIndex);
        }

        public int getColumnCount() {
            return columnIndexes.length;
        }

        public int getRowCount() {
            return rowIndexes.length;
        }

        public int[] getRowArray() {
            return rowIndexes;
        }

        public int[] getColumnArray() {
            return columnIndexes;
        }

        /**
         * Returns -1 for a position outside the grid.
         */
        public int rowAt(int rowIndex) {
            if (rowIndex < rowIndexes.length && rowIndex >= 0) {
                return rowIndexes[rowIndex];
            } else {
                return -1;
            }
        }

        public int columnAt(int columnIndex) {
            if (columnIndex < columnIndexes.length && columnIndex >= 0) {
                return columnIndexes[columnIndex];
            } else {
                return -1;
            }
        }

        public void recalculate() {
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            PageSource b_ = (PageSource) super.clone();
            // The clone gets its own grid array, and each non-null slot is cloned, so edits to the
            // clone's grid do not reach this one.
            b_.cells = new BoxCell[rowIndexes.length][columnIndexes.length];
            for (int i = 0; i < b_.cells.length; i++) {
                for (int j = 0; j < b_.cells[i].length; j++) {
                    if (cells[i][j] != null) {
                        b_.cells[i][j] = (BoxCell) cells[i][j].clone();
                    }
                }
            }
            return b_;
        }

        private int[][] extendIndexes(ElementCase ec) {
            int[][] points = new int[2][];

            int widthChange = 0;
            int heightChange = 0;

            Iterator it = ec.floatIterator();
            //计算浮动元素占用的最大行列
            while (it.hasNext()) {
                FloatElement floatElement = (FloatElement) it.next();
                Object[] cl = ReportHelper.calculateLastColumnAndRowOfFloatElement(ec, floatElement);

                widthChange = Math.max(widthChange, ((Point) cl[0]).x + 1);
                heightChange = Math.max(heightChange, ((Point) cl[0]).y + 1);
            }

            Point maxSize = new Point(Math.max(columnIndexes.length, widthChange), Math.max(rowIndexes.length, heightChange));

            // Grows the index arrays so the grid reaches the last row and column covered by any
            // float element. New entries continue from the last stored index. Example: rows
            // {0,2,3} and a float ending at row 4 need 5 rows, giving {0,2,3,4,5}. With no
            // indexes, the new entries start at 0.
            if (rowIndexes.length >= maxSize.y) {
                // When no growth is needed, the same array is returned, not a copy.
                points[0] = rowIndexes;
            } else {
                points[0] = new int[maxSize.y];
                System.arraycopy(rowIndexes, 0, points[0], 0, rowIndexes.length);
                int curIndex = -1;
                if (rowIndexes.length > 0) {
                    curIndex = rowIndexes[rowIndexes.length - 1];
                }
                for (int i = rowIndexes.length; i < maxSize.y; i++) {
                    points[0][i] = curIndex + 1 + (i - rowIndexes.length);
                }
            }

            if (columnIndexes.length >= maxSize.x) {
                points[1] = columnIndexes;
            } else {
                points[1] = new int[maxSize.x];
                System.arraycopy(columnIndexes, 0, points[1], 0, columnIndexes.length);
                int curIndex = -1;
                if (columnIndexes.length > 0) {
                    curIndex = columnIndexes[columnIndexes.length - 1];
                }
                for (int i = columnIndexes.length; i < maxSize.x; i++) {
                    points[1][i] = curIndex + 1 + (i - columnIndexes.length);
                }
            }

            return points;
        }

        private void processReportHeaderFooter(Report report, boolean reset) {
            if (report == null) {
                return;
            }
            // Header and footer slots 0 through 4 inclusive are each evaluated.
            for (int i = 0; i <= 4; i++) {
                processHFProvider(report.getHeader(i), reset);
                processHFProvider(report.getFooter(i), reset);
            }
        }

        private void processHFProvider(ReportHFProvider hfProvider, boolean reset) {
            if (hfProvider == null) {
                return;
            }
            for (int i = 0; i < hfProvider.getLeftList().size(); i++) {
                HFElement hfElement = (HFElement) hfProvider.getLeftList().get(i);
                if (hfElement instanceof FormulaHFElement) {
                    // Formula elements are replaced in place in the list. An image result becomes
                    // a new ImageHFElement, and any other result is written into the same element
                    // as text.
                    hfProvider.getLeftList().set(i, evalHFFormula((FormulaHFElement) hfElement, reset));
                }
            }
            for (int i = 0; i < hfProvider.getCenterList().size(); i++) {
                HFElement hfElement = (HFElement) hfProvider.getCenterList().get(i);
                if (hfElement instanceof FormulaHFElement) {
                    hfProvider.getCenterList().set(i, evalHFFormula((FormulaHFElement) hfElement, reset));
                }
            }
            for (int i = 0; i < hfProvider.getRightList().size(); i++) {
                HFElement hfElement = (HFElement) hfProvider.getRightList().get(i);
                if (hfElement instanceof FormulaHFElement) {
                    hfProvider.getRightList().set(i, evalHFFormula((FormulaHFElement) hfElement, reset));
                }
            }
        }

        private HFElement evalHFFormula(FormulaHFElement hfElement, boolean reset) {
            if (hfElement == null) {
                return null;
            }
            String formulaText = Formula.getPureFormulaContent(hfElement.getFormulaContent());
            Calculator calc;
            // With reset, a fresh calculator that sees only the parameter map is used, so values
            // from the cell calculation are not visible. Otherwise the shared calculator is used.
            if (reset) {
                calc = Calculator.createCalculator();
                calc.pushNameSpace(ExecuteParameterMapNameSpace.create(parameterMap));
            } else{
                calc = calculator;
            }

            Object value;
            try {
                value = calc.evalValue(formulaText);
            } catch (UtilEvalError e) {
                // A failed header or footer formula renders as empty text after logging.
                value = "";
                String info = "error happens at calculating Report Header" + "\n"
                        + "formula expression is " + formulaText + "\n"
                        + "error message is " + e.getMessage();

                FRContext.getLogger().error(info, e);
            }
            if (value instanceof Image) {
                return new ImageHFElement((Image) value);
            } else {
                hfElement.setText(value.toString());
                return hfElement;
            }
        }

        private PageRWorkSheet expandSheet(PageRWorkSheet sheet, WorkSheetAttr param) {
            // Direction 0 expands by rows and 1 by columns. Any other direction returns the sheet
            // unchanged.
            if (param.getDirection() == 0) {
                return ROW_HELPER.buildSheet(sheet, param, this);
            } else if (param.getDirection() == 1) {
                return colHelper.buildSheet(sheet, param, this);
            }

            return sheet;
        }

        /**
         * Maps an original template index to its slot in the expanded index array, and returns a
         * negative old unchanged. When no slot holds old, the result stays old.
         */
        private int resolveIndex(int old, boolean isLast, int[] indexes,int max1,int max2) {
            if (old < 0) {
                return old;
            }
            int result = old;
            //结果在基准之内
            int size = indexes.length;
            // The scan starts at j = old, so a slot below old is never matched. Without a break,
            // result ends on the last matching slot; when isLast is true it stops at the first
            // one. Example: indexes {0,1,1,2} and old 1 give 2, or 1 when isLast is true.
            for (int j = old; j < size; j++) {
                if (indexes[j] == old) {
                    result = j;
                    if (isLast) {
                        break;
                    }
                }
            }

            //结果在基准之外
            if (indexes.length > 0 && old >= max1) {
                int c = indexes[indexes.length - 1];
                for (int j = 0; j < max2 - max1; j++) {
                    ++c;
                    if (c == old) {
                        result = indexes.length + j;
                        if (isLast) {
                            break;
                        }
                    }
                }
            }

            return result;
        }

        int resolveRowIndex(int old, boolean isLast) {
            return resolveIndex(old, isLast, rowIndexes, rowCount, rowEnd);
        }
        
        int resolveColumnIndex(int old, boolean isLast) {
            return resolveIndex(old, isLast, columnIndexes, columnStart, currentIndex);
        }

        private void expandCell(BoxCell a_, Actor actor) {
            TemplateCellElement cellElement = a_.getBeFrom().get_ce_from();
            int rowSpan = cellElement.getRowSpan();
            int colSpan = cellElement.getColumnSpan();

            // Grid positions are mapped back to template rows and columns, and the span end is
            // measured in template indexes.
            int row = rowIndexes[a_.getRow()];
            int endRow = row + rowSpan - 1;
            int column = columnIndexes[a_.getColumn()];
            int endColumn = column + colSpan - 1;

            // Only an expandable direction has its span replaced by the free-cell count. The other
            // direction keeps the template span.
            byte expand = cellElement.getCellExpandAttr().getExtendable();
            if (CellExpandAttr.verticalExtendable(expand)) {
                rowSpan = ROW_HELPER.countFreeCells(a_, this, row, endRow);
            }

            if (CellExpandAttr.horizontalExtendable(expand)) {
                colSpan = colHelper.countFreeCells(a_, this, column, endColumn);
            }

            a_.setColumnSpan(colSpan);
            a_.setRowSpan(rowSpan);
            for (int i = 1; i < rowSpan; i++) {
                for (int j = 1; j < colSpan; j++) {
                    //复用单元格
                    cells[i + a_.getRow()][j + a_.getColumn()] = a_;
                }
            }

            a_.setStyle(cellElement.getStyle());
            if(cellElement instanceof AbstractCellElement){
                resolveOptionalAttributes((AbstractCellElement)cellElement,a_,actor);
            }

            //依赖关系
            Object cellValue = a_.getValue();
            // The dependency step applies only when both the value and the box formula are Formula
            // objects.
            if (cellValue instanceof Formula) {
                Object cellFormulaObj = a_.getBoxValueFormula();
                if (cellFormulaObj instanceof Formula) {
                    Formula oldF = (Formula) cellFormulaObj;
                    Formula f = (Formula) cellValue;
                    Object result = f.getResult();
                    // A MARK result is replaced by a page calculation placeholder built from the
                    // original formula text.
                    if (result == PageCalObj.MARK) {
                        a_.setValue(createPageCalObj(a_.getColumn(), a_.getRow(), oldF.getContent()));
                    } else if ((!oldF.isReserveInResult()&&(!actor.considerBuildRelation()||!oldF.isReserveOnWriteOrAnaly())) ) {
                        a_.setValue(result);
                    } else {
                        actor.buildRelation(exTool, calculator,f,oldF,a_);
                    }
                }
            }
        }
    }
}
