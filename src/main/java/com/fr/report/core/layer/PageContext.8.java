package com.fr.report.core.layer;

import com.fr.base.FRContext;
import com.fr.base.TemplateUtils;
import com.fr.form.ui.Widget;
import com.fr.general.PageCalObj;
import com.fr.js.NameJavaScriptGroup;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.cell.AbstractCellElement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.OptionalAttribute;
import com.fr.report.cell.cellattr.core.attribute.SharedOptionalAttribute;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.report.cellcase.CellCase;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.core.block.BlockSequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.stable.ColumnRow;
import com.fr.stable.Primitive;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.script.ExTool;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class PageContext extends SheetExecutor {
    private TemplateElementCase templateCase;

    private int currentIndex;
    private ExpandCell[][] cellFamilyNodes;
    private BebElement[][] bebCells;
    private Set<ColumnRow> cellSet = new HashSet<ColumnRow>();

    private static final String separator = "_$_";

    private BoxCEFactory boxFactory;
    private BlockSequenceExecutor blockExecutor;

    private ExTool exTool = new ExpandTool(this);

    public final class PageSource implements CellCase {
        int[] columnIndexes;
        int[] columnIndexes2;
        private BoxCell[][] cells;

        /**
         * Nothing is done for EMPTY_ATTR. Any attribute that is changed first goes through
         * unshareAttribute, so a shared instance is never mutated. If cloning fails, the error is
         * logged and the cell keeps the attributes it had, because setOptionalAttributes is never
         * reached.
         */
        private void resolveOptionalAttributes(AbstractCellElement ce, BoxCell cell, Actor actor) {
            OptionalAttribute attributes = ce.getOptionalAttributes();
            if (attributes != SharedOptionalAttribute.EMPTY_ATTR) {
                try {
                    attributes = actor.cloneOptionalAttribute(attributes);
                    CellElementAttribute hyperAttr = actor.createHyperCellAttr();
                    CellElementAttribute guiAttr = actor.createCellGUIAttr();

                    CellElementAttribute widgetAttr = actor.createWidgetAttr();
                    if (widgetAttr != null) {
                        Widget widget = (Widget) attributes.get(widgetAttr);
                        if (widget != null) {
                            attributes = unshareAttribute(attributes);
                            attributes.put(widgetAttr, widget.clone());
                        }
                    }
                    NameJavaScriptGroup njg = (NameJavaScriptGroup) attributes.get(hyperAttr);
                    if (njg != null) {
                        attributes = unshareAttribute(attributes);
                        njg = (NameJavaScriptGroup) njg.clone();
                        // Hyperlink scripts are analyzed against this cell's own position, so
                        // every box cell needs its own copy.
                        njg.analyzeCorrelative(calculator, exTool, ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
                        attributes.put(hyperAttr, njg);
                    }
                    CellGUIAttr cga = (CellGUIAttr) attributes.get(guiAttr);
                    // A file name alone is enough to copy the GUI attribute, but only the tooltip
                    // is rendered as a template.
                    if (cga != null && (StringUtils.isNotEmpty(cga.getTooltipText()) ||
                            StringUtils.isNotEmpty(cga.getFileName()))) {//文件全名
                        attributes = unshareAttribute(attributes);
                        cga = (CellGUIAttr) cga.clone();
                        if (StringUtils.isNotEmpty(cga.getTooltipText())) {
                            cga.setTooltipText(TemplateUtils.renderTpl(calculator, cga.getTooltipText()));
                        }
                        attributes.put(guiAttr, cga);
                    }

                    ((AbstractCellElement) cell).setOptionalAttributes(attributes);
                } catch (CloneNotSupportedException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }

        // Shared attributes are copied before they get modified
        private OptionalAttribute unshareAttribute(OptionalAttribute attributes) {
            if (attributes instanceof SharedOptionalAttribute) {
                attributes = ((SharedOptionalAttribute) attributes).copyToNewOptionalAttribute();
            }
            return attributes;
        }

        private PageCalObj createPageCalObj(int c, int r, String content) {
            // Drops the first character of content before evaluating it at this cell's position,
            // so content must not be empty.
            return new PageCalObj(calculator.exStatement(ColumnRow.valueOf(c, r), content.substring(1)));
        }

        private void executeHighlight(BoxCell boxCell) {
            HighlightGroup hg = boxCell.getBeFrom().get_ce_from().getHighlightGroup();
            if (hg != null) {
                ColumnRow cr = ColumnRow.valueOf(boxCell.getColumn(), boxCell.getRow());
                // The position is stored on the calculator before executing, so the highlight
                // conditions evaluate relative to this box cell.
                calculator.setAttribute(ColumnRow.class, cr);
                hg.execute(boxCell, calculator);
            }
        }

        public void releaseCache() {
            // do nothing
        }

        public void toCache(int maxMemoryColumnCount, int maxMemoryRowCount,
                            boolean needCompress) {
            // do nothing
        }


        /**
         * The write order must match readObject exactly: columnIndexes, then columnIndexes2, then
         * cells.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeObject(columnIndexes);
            oos.writeObject(columnIndexes2);
            oos.writeObject(cells);
        }

        private void readObject(ObjectInputStream ois) throws IOException,
                ClassNotFoundException {
            columnIndexes = (int[]) ois.readObject();
            columnIndexes2 = (int[]) ois.readObject();
            cells = (BoxCell[][]) ois.readObject();
        }

        public int removeColumn(int column) {
            throw new UnsupportedOperationException();
        }

        private abstract class BaseCellIterator implements Iterator {
            int lastRow = -1;
            int lastColumn = -1;
            int currentRow = 0;
            int currentColumn = -1;
            CellElement current = null;

            protected abstract void advance();

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement toReturn = current;
                lastColumn = currentColumn;
                lastRow = currentRow;
                advance();
                return toReturn;
            }

            /**
             * Removes the cell last returned by next(). Before the first next() the position is
             * still -1, -1.
             */
            public void remove() {
                removeCell(lastColumn, lastRow);
            }
        }

        private class AllCellIterator extends BaseCellIterator {
            public AllCellIterator() {
                advance();
            }

            @Override
            protected void advance() {
                int currentC = currentColumn + 1;
                int currentR = currentRow;
                for (; currentR < cells.length; currentR++, currentC = 0) {
                    for (; currentC < cells[currentR].length; currentC++) {
                        BoxCell cce = cells[currentR][currentC];

                        // A spanning cell fills several slots, so only the slot matching its own
                        // column and row yields it, and it is returned only once.
                        if (
                                cce != null &&
                                        cce.getColumn() == currentC &&
                                        cce.getRow() == currentR
                                ) {
                            currentRow = currentR;
                            currentColumn = currentC;
                            current = cce;
                            return;
                        }
                    }
                }

                current = null;
            }
        }

        /**
         * Yields each cell once, at the first slot where it overlaps the clamped range. A merged
         * cell anchored above or left of the range therefore still appears. Every row read must
         * have at least endColumn + 1 entries.
         */
        private class RangeCellIterator extends BaseCellIterator {
            private int startColumn, endColumn, startRow, endRow;

            private RangeCellIterator(int startColumn, int startRow, int width, int height) {
                this.startColumn = Math.max(startColumn, 0);
                // The range is clamped to columnIndexes2 for columns and columnIndexes for rows,
                // not to the cells array.
                this.endColumn = Math.min(startColumn + width - 1, columnIndexes2.length - 1);
                this.startRow = Math.max(startRow, 0);
                this.endRow = Math.min(startRow + height - 1, columnIndexes.length - 1);
                lastRow = -1;
                lastColumn = -1;
                currentRow = this.startRow;
                currentColumn = this.startColumn - 1;
                advance();
            }

            @Override
            protected void advance() {
                int currentC = currentColumn + 1;
                int currentR = currentRow;
                for (; currentR <= endRow && cells.length > currentR; currentR++, currentC = startColumn) {
                    for (; currentC <= endColumn; currentC++) {
                        BoxCell cce = cells[currentR][currentC];
                        if (cce == null) {
                            continue;
                        }
                        int totalStartColumn = Math.max(cce.getColumn(), startColumn);
                        int totalStartRow = Math.max(cce.getRow(), startRow);
                        int totalEndColumn = Math.min(cce.getColumn() + cce.getColumnSpan(), endColumn + 1);
                        int totalEndRow = Math.min(cce.getRow() + cce.getRowSpan(), endRow + 1);
                        if (
                                totalEndColumn > totalStartColumn &&
                                        totalEndRow > totalStartRow &&
                                        totalStartColumn == currentC &&
                                        totalStartRow == currentR
                                ) {
                            currentRow = currentR;
                            currentColumn = currentC;
                            current = cce;
                            return;
                        }
                    }
                }

                current = null;
            }
        }

        private class RowCellIterator implements Iterator {

            private int row;
            int column = -1, nextColumn = 0;
            CellElement current;

            public RowCellIterator(int r) {
                this.row = r;
                advance();
            }

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement toReturn = current;
                advance();
                return toReturn;
            }

            public void remove() {
                removeCell(column, row);
            }

            private void advance() {
                // A row outside cells makes the iterator empty instead of throwing.
                if (row < 0 || row >= cells.length) {
                    current = null;
                    return;
                }
                int cc;
                for (cc = nextColumn; cc < cells[row].length; cc++) {
                    BoxCell cce = cells[row][cc];
                    column = cc;
                    nextColumn = cc + 1;
                    if (
                            cce != null &&
                                    cce.getColumn() == column &&
                                    cce.getRow() == row
                            ) {
                        current = cce;
                        return;
                    }
                }
                current = null;
            }
        }

        private class ColumnCellIterator implements Iterator {

            private int column;
            private int row = -1;
            private int nextRow = 0;
            private CellElement current;

            ColumnCellIterator(int c) {
                this.column = c;
                advance();

            }

            public boolean hasNext() {
                return current != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }
                CellElement toReturn = current;
                advance();
                return toReturn;
            }

            public void remove() {
                removeCell(column, row);
            }

            private void advance() {
                int currentR;
                for (currentR = nextRow; currentR < cells.length; currentR++) {
                    BoxCell lce = cells[currentR][column];
                    row = currentR;
                    nextRow = currentR + 1;
                    if (
                            lce != null &&
                                    lce.getColumn() == column &&
                                    lce.getRow() == row
                            ) {
                        current = lce;
                        return;
                    }
                }
                current = null;
            }
        }
    }

    /**
     * Layout steps shared by every PageSource. Subclasses supply buildCell and buildResultCell,
     * and the mapper decides which array dimension counts as the index.
     */
    abstract class PageHelpers {
        private CellHelper cellHelper;
        private CellElementCaseHelper cellElementHelper;
        private BoundsHelper boundsHelper;
        private PageMapper layoutInfo;
        private boolean reversed;

        PageHelpers(CellHelper cellHelper, CellElementCaseHelper cellElementHelper, BoundsHelper boundsHelper, PageMapper layoutInfo, boolean reversed) {
            this.cellHelper = cellHelper;
            this.cellElementHelper = cellElementHelper;
            this.boundsHelper = boundsHelper;
            this.layoutInfo = layoutInfo;
            this.reversed = reversed;
        }

        public CellHelper getCellHelper() {
            return cellHelper;
        }

        public CellElementCaseHelper getCellElementCaseHelper() {
            return cellElementHelper;
        }

        public PageMapper getLayoutInfo() {
            return layoutInfo;
        }

        protected abstract BoxCell buildCell(BoxRelationNode node);

        protected abstract ResultCellElement buildResultCell(PageRWorkSheet sheet,
                                                             int columnSpan, int rowSpan);


        /**
         * Sorts the groups, then merges each run of consecutive groups whose start lies within the
         * running end of the run, and lays each run out below the previous one through startRow.
         * The list must not be empty, because the loop calls it.next() without checking first.
         */
        private void mergeBlocks(List blocksToMerge, PageSource source) {
            if (blocksToMerge.size() == 0) {
                return;
            }
            Collections.sort(blocksToMerge, boundsHelper.getComparator());
            int startRow = 0;
            List ranges = new ArrayList();
            List newCells = new LinkedList();

            Iterator it = blocksToMerge.iterator();
            CellGroup cur = null;
            main:
            while (true) {
                List toMerge = new LinkedList();//这次的盒子要进行合并
                // A group that ended the previous run is kept in cur so it opens the next run
                // instead of being skipped.
                cur = cur == null ? (CellGroup) it.next() : cur;
                int end = boundsHelper.getEnd(cur);
                while (boundsHelper.getStart(cur) <= end) {
                    end = Math.max(end, boundsHelper.getEnd(cur));
                    toMerge.add(cur);
                    if (it.hasNext()) {
                        cur = (CellGroup) it.next();
                    } else {
                        // Only after the last group is merged are the spans applied and every cell
                        // written back at its new row and column. New filler cells are written
                        // last, so they are placed after the original cells.
                        startRow += expandSpanned(toMerge, startRow, ranges, newCells);
                        layoutInfo.applySpans(source, ranges);

                        for (Iterator find = blocksToMerge.iterator(); find.hasNext(); ) {
                            CellGroup temp = (CellGroup) find.next();
                            int cnt = temp.cells.size();
                            for (int i = 0; i < cnt; i++) {
                                source.cells[temp.cells.get(i).getRow()][temp.cells
                                        .get(i).getColumn()] = (BoxCell) temp.cells.get(i);
                            }
                        }

                        for (Iterator ii = newCells.iterator(); ii.hasNext(); ) {
                            BoxCell cce = (BoxCell) ii.next();
                            source.cells[cce.getRow()][cce.getColumn()] = cce;
                        }
                        break main;
                    }
                }
                startRow += expandSpanned(toMerge, startRow, ranges, newCells);
            }
        }

        /**
         * Returns the amount added to the running startRow, width * (height - 1), and adds a span
         * range only when some group has more than one cell. Example: groups covering columns 2..4
         * whose tallest has 3 cells give width 3, return 3 * 2 = 6 and add range {5, 2, 4, 2}.
         * Groups shorter than height are padded with new NULL cells built from their first cell's
         * node.
         */
        private int expandSpanned(List toMerge, int startRow,
                                  List ranges, List newCells) {
            int height = 0;
            int startColumn = Integer.MAX_VALUE;
            int endColumn = Integer.MIN_VALUE;
            for (Iterator i = toMerge.iterator(); i.hasNext(); ) {
                CellGroup temp = (CellGroup) i.next();
                height = Math.max(height, temp.cells.size());
                startColumn = Math.min(startColumn, boundsHelper.getStart(temp));
                endColumn = Math.max(endColumn, boundsHelper.getEnd(temp));
            }


            int width = endColumn - startColumn + 1;
            int rowSpan = 0;
            if (height > 1) {
                rowSpan = (endColumn - startColumn + 1) * (height - 1);
                ranges.add(new int[]{endColumn + 1, startColumn, endColumn, height - 1});
            }

            BoxCell cce;
            int offset = 0;
            for (int i = 0; i < height; i++) {
                for (Iterator b = toMerge.iterator(); b.hasNext(); ) {
                    CellGroup temp = (CellGroup) b.next();
                    cce = null;
                    if (temp.cells.size() > i) {
                        cce = (BoxCell) temp.cells.get(i);
                    } else if (temp.cells.size() > 0) {
                        // 添加新的格子进行补充
                        BoxCell refCell = (BoxCell) temp.cells.get(0);
                        //参考格子不为空
                        if (refCell != null) {
                            BoxRelationNode node = refCell.getBeFrom();
                            cce = boxFactory.createBoxCE(Primitive.NULL, node);
                            newCells.add(cce);
                            node.insert_more_ce(cce);
                            expandBlockElements(node, cce);
                        }
                    }
                    int row = boundsHelper.getRow(temp, startRow, offset);
                    int column = boundsHelper.getColumn(temp, startRow, offset);
                    if (cce != null) {
                        cce.setRow(row);
                        cce.setColumn(column);
                    }
                }
                // Each padding level moves the position offset by the full merged width, so groups
                // at the same level share one band.
                offset += width;
            }

            return rowSpan;
        }


        /**
         * Walks the template cell's descendants recursively and gives each one a NULL child cell
         * under a new node attached to its grid element. reversed only swaps which createBE
         * argument receives the parent cell. A child with no grid element is skipped along with
         * its whole subtree.
         */
        private void expandBlockElements(BoxRelationNode node, BoxCell cce) {
            CellElement ce = node.get_ce_from();
            List l = cellFamilyNodes[ce.getRow()][ce.getColumn()].children;
            if (l != null) {
                for (Iterator it = l.iterator(); it.hasNext(); ) {
                    ExpandCell xce = (ExpandCell) it.next();
                    BoxRelationNode currentNode = null;
                    if (reversed) {
                        currentNode = boxFactory.createBE(cce, null);
                    } else {
                        currentNode = boxFactory.createBE(null, cce);
                    }
                    BebElement currentBe = getGridCellAt(xce.position.getColumn(), xce.position.getRow(), true);
                    if (currentBe != null) {
                        BoxCell childCell = boxFactory.createBoxCE(Primitive.NULL, currentNode);
                        currentNode.insert_more_ce(childCell);
                        currentNode.bebElement = currentBe;
                        currentNode.bebElement.attach(currentNode);
                        expandBlockElements(currentNode, childCell);
                    }

                }
            }
        }

        /**
         * Finds the slot i whose indexes[i] equals index. The search starts near the built cell's
         * own slot, shifted by the difference, and scans forward or backward. Example: if the cell
         * sits in slot 5 with indexes[5] == 3, a request for 4 scans from slot 6 upward. If
         * nothing matches, index is returned unchanged.
         */
        public int findAdjustedIndex(BoxRelationNode node,
                                     int index, PageSource source) {
            int result = index;
            BoxCell cce = buildCell(node);
            int[] indexes = layoutInfo.getIndexes(source);
            if (cce == null) {
                for (int i = index, size = indexes.length; i < size; i++) {
                    if (indexes[i] == index) {
                        return i;
                    }
                }
                return result;
            }

            CellHelper helper = cellHelper;
            int newIndex = indexes[helper.getIndex(cce)];
            if (index == newIndex) {
                return helper.getIndex(cce);
            } else if (index > newIndex) {
                for (int i = helper.getIndex(cce) + (index - newIndex), size = indexes.length; i < size; i++) {
                    if (indexes[i] == index) {
                        return i;
                    }
                }
                return result;
            } else if (index < newIndex) {
                for (int i = helper.getIndex(cce) - (newIndex - index); i >= 0; i--) {
                    if (indexes[i] == index) {
                        return i;
                    }
                }
                return result;
            }
            return result;
        }

        public PageRWorkSheet buildSheet(PageRWorkSheet sheet,
                                         WorkSheetAttr attr, PageSource source) {
            // Function usage is recorded only when a function processor is registered.
            FunctionProcessor fp = ExtraClassManager.getInstance().getFunctionProcessor();
            if (fp != null) fp.recordFunction(ReportFunctionProcessor.REPORTCOLUMN);

            // The template-based path is used only when both opposite start and end indexes are
            // set, meaning neither is -1.
            if (attr.getOppoStartIndex() != -1 && attr.getOppoEndIndex() != -1) {//直接取复杂
                return new PageCellExpander().paginateWithTemplate(sheet, attr, source, this, templateCase);//复杂分页
            } else {
                return new PageCellExpander().paginate(sheet, attr, source, this);//普通分页
            }
        }

        /**
         * Counts cce plus the unbroken slots after it that already hold cce, or are empty with an
         * original index in [startIndex, endIndex]. Empty slots that qualify are filled with cce
         * as a side effect. The result is at least 1, and the scan stops at the first slot held by
         * another cell.
         */
        public int countFreeCells(BoxCell cce, PageSource source,
                                  int startIndex, int endIndex) {
            CellHelper helper = cellHelper;
            int result = 1;
            int[] indexes = layoutInfo.getIndexes(source);
            int rindex = helper.getOppositeIndex(cce);
            BoxCell[][] cells = source.cells;
            for (int i = helper.getIndex(cce) + 1, size = indexes.length; i < size; i++) {
                if (layoutInfo.getCellAt(cells, i, rindex) == cce) {
                    result++;
                } else if (layoutInfo.getCellAt(cells, i, rindex) == null
                        && indexes[i] <= endIndex
                        && indexes[i] >= startIndex) {
                    layoutInfo.setCellAt(cells, i, rindex, cce);
                    result++;
                } else {
                    break;
                }
            }
            return result;
        }
    }
}
