package com.fr.report.core.layer;

import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.chart.BaseChartCollection;
import com.fr.data.TableDataSource;
import com.fr.form.FormElementCaseProvider;
import com.fr.form.ui.Widget;
import com.fr.report.ReportHelper;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.WidgetAttrElem;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cellcase.CellCase;
import com.fr.report.core.layer.form.FormECSequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.poly.PolyECBlock;
import com.fr.report.poly.ResultECBlock;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.report.worksheet.FormElementCase;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ColumnRow;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.ExTool;
import com.fr.stable.script.NameSpace;
import com.fr.stable.unit.FU;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 单元格扩展计算的执行器, 由扩展后的单元格生成结果sheet和结果块.
 */
public class PageContext extends SheetExecutor {
    private TemplateReport report;
    private TemplateElementCase templateElementCase;
    private int rowCount;
    private int currentIndex;
    private SheetSequenceExecutor sequenceExecutor;
    private FormECSequenceExecutor formECSequenceExecutor;
    private Map cache = new HashMap<>();
    private ExTool exTool = new ExpandTool(this);

    /**
     * 保存扩展后单元格的CellCase, 生成结果sheet和结果块.
     */
    public final class PageSource implements CellCase {

        /**
         * 行索引, 每个结果行对应的模板行
         */
        int[] rowIndexes;
        /**
         * 列索引, 每个结果列对应的模板列
         */
        int[] columnIndexes;

        /**
         * 扩展的单元格数组
         */
        private BoxCell[][] cells;

        /**
         * 待处理的图表放在这里, 列表中, 每一个元素都是一个Map, box, element, width, height四个关键词分别对应相应的含义.
         */
        private List cellList = new ArrayList<>();

        /**
         * 扩展行
         *
         * @param list 扩展信息, 每项为{插入位置, 起始行, 结束行, 重复次数}
         */
        protected void expandRows(List list) {
            // Each entry is {insert position, start row, end row, repeat count}, all as indexes
            // into the current result rows.
            int[][] expandArray = (int[][]) list.toArray(new int[list.size()][]);
            int expandSize = 0;
            for (int i = 0; i < expandArray.length; i++) {
                // Each entry adds (end - start + 1) * repeat rows. For example {2, 0, 1, 3} adds 2
                // * 3 = 6 rows. Entries must be sorted by insert position, because index only
                // moves forward and a smaller position would give arraycopy a negative length.
                expandSize += (expandArray[i][2] - expandArray[i][1] + 1) * expandArray[i][3];
            }
            int[] newRowIndexes = new int[rowIndexes.length + expandSize];
            BoxCell[][] newCells = new BoxCell[cells.length + expandSize][];
            int index = 0;
            int indexRows = 0;
            for (int i = 0; i < expandArray.length; i++) {
                System.arraycopy(rowIndexes, index, newRowIndexes, indexRows, expandArray[i][0] - index);
                for (; index < expandArray[i][0]; index++, indexRows++) {
                    //复制原有的行, 并设置新的行坐标值
                    newCells[indexRows] = cells[index];
                    for (int j = 0; j < newCells[indexRows].length; j++) {
                        if (newCells[indexRows][j] != null) {
                            // Moved rows keep their BoxCell objects, so each cell's row must
                            // follow its new position. A merged cell seen in several rows is set
                            // each time and ends with the last row visited.
                            newCells[indexRows][j].setRow(indexRows);
                        }
                    }
                }
                for (int j = 0; j < expandArray[i][3]; j++) {
                    for (int r = expandArray[i][1]; r <= expandArray[i][2]; r++) {
                        // Start and end index the current result rows, so a copy keeps the
                        // template row of the row it repeats.
                        newRowIndexes[indexRows] = rowIndexes[r];
                        //扩展出的行先放空的单元格数组
                        newCells[indexRows] = new BoxCell[this.columnIndexes.length];
                        indexRows++;
                    }
                }
            }
            // Rows after the last insert position are copied after all inserts. With an empty list
            // this copies the whole sheet unchanged.
            System.arraycopy(rowIndexes, index, newRowIndexes, indexRows, rowIndexes.length - index);
            for (; index < rowIndexes.length; index++, indexRows++) {
                //复制原有的行, 并设置新的行坐标值
                newCells[indexRows] = cells[index];
                for (int j = 0; j < newCells[indexRows].length; j++) {
                    if (newCells[indexRows][j] != null) {
                        newCells[indexRows][j].setRow(indexRows);
                    }
                }
            }

            this.rowIndexes = newRowIndexes;
            this.cells = newCells;
        }

        /**
         * 插入行数组
         *
         * @param rowIndex   插入位置
         * @param columnArr  插入的行索引
         * @param expandSize 重复次数
         * @return 插入的行索引个数
         */
        protected int insertRows(int rowIndex, int[] columnArr, int expandSize) {
            // columnArr holds template row indexes despite its name. Example: rowIndex 3,
            // columnArr {5, 6}, expandSize 2 puts 5, 6, 5, 6 at result rows 3 to 6, so insertSize
            // is 4.
            int insertSize = columnArr.length * expandSize;
            //行索引扩展
            int[] newRowIndexes = new int[this.rowIndexes.length + insertSize];
            System.arraycopy(this.rowIndexes, 0, newRowIndexes, 0, rowIndex);
            //插入
            for (int k = 0; k < expandSize; k++) {
                System.arraycopy(columnArr, 0, newRowIndexes, rowIndex + k * columnArr.length, columnArr.length);
            }
            System.arraycopy(this.rowIndexes, rowIndex, newRowIndexes, rowIndex + insertSize, this.rowIndexes.length - rowIndex);
            this.rowIndexes = newRowIndexes;

            //行数组扩展
            BoxCell[][] newCells = new BoxCell[cells.length + insertSize][];
            // Rows are moved by reference. New rows get empty arrays as wide as the current
            // columns.
            System.arraycopy(cells, 0, newCells, 0, rowIndex);
            for (int i = rowIndex; i < rowIndex + insertSize; i++) {
                newCells[i] = new BoxCell[this.columnIndexes.length];
            }

            System.arraycopy(cells, rowIndex, newCells, rowIndex + insertSize, cells.length - rowIndex);
            this.cells = newCells;

            List calcList = new ArrayList<>();
            for (int i = rowIndex + insertSize, n = this.rowIndexes.length; i < n; i++) {

                for (int j = 0; j < this.cells[i].length; j++) {
                    if (this.cells[i][j] != null) {
                        // A cell spanning several rows is referenced from each row it covers. It
                        // is shifted only once, at its anchor position, and calcList stops the
                        // other references from shifting it again. Merged cells anchored above
                        // rowIndex are left as they are.
                        if (this.cells[i][j].getRowSpan() > 1) {
                            if (this.cells[i][j].getRow() >= rowIndex && !calcList.contains(this.cells[i][j])) {
                                if (this.cells[i][j].getRow() == i - insertSize
                                        && this.cells[i][j].getColumn() == j) {
                                    this.cells[i][j].setRow(this.cells[i][j].getRow() + insertSize);
                                    calcList.add(this.cells[i][j]);
                                }
                            }

                        } else {
                            // Single-row cells simply take their new row position.
                            this.cells[i][j].setRow(i);
                        }
                    }
                }
            }

            // This returns one copy's length, not insertSize. With expandSize 2 above it returns 2
            // while 4 rows were added.
            return columnArr.length;
        }

        /**
         * 扩展列
         *
         * @param list 扩展信息, 每项为{插入位置, 起始列, 结束列, 重复次数}
         */
        protected void expandColumns(List list) {
            int[][] expandArray = (int[][]) list.toArray(new int[list.size()][]);
            int expandSize = 0;
            for (int i = 0; i < expandArray.length; i++) {
                expandSize += (expandArray[i][2] - expandArray[i][1] + 1) * expandArray[i][3];
            }
            int[] newColumnIndexes = new int[this.columnIndexes.length + expandSize];
            int index = 0;
            int indexRows = 0;
            for (int i = 0; i < expandArray.length; i++) {
                System.arraycopy(columnIndexes, index, newColumnIndexes, indexRows, expandArray[i][0] - index);
                // indexRows counts result columns here. The name is reused from expandRows.
                indexRows += expandArray[i][0] - index;
                index = expandArray[i][0];
                for (int j = 0; j < expandArray[i][3]; j++) {
                    for (int r = expandArray[i][1]; r <= expandArray[i][2]; r++) {
                        newColumnIndexes[indexRows++] = columnIndexes[r];
                    }
                }
            }
            System.arraycopy(columnIndexes, index, newColumnIndexes, indexRows, columnIndexes.length - index);
            for (int i = 0; i < cells.length; i++) {
                BoxCell[] newRowCells = cells[i];
                // Every row is rebuilt at the new width. The cells from the old row are moved into
                // the new one and renumbered.
                cells[i] = new BoxCell[this.columnIndexes.length + expandSize];
                indexRows = 0;
                index = 0;
                for (int j = 0; j < expandArray.length; j++) {
                    for (; index < expandArray[j][0]; index++) {
                        cells[i][indexRows] = newRowCells[index];
                        if (cells[i][indexRows] != null) {
                            cells[i][indexRows].setColumn(indexRows);
                        }
                        indexRows++;
                    }
                    // Skips over the repeated column slots and leaves them null. The loop above
                    // fills only newColumnIndexes, not the cells.
                    indexRows += expandArray[j][3] * (expandArray[j][2] - expandArray[j][1] + 1);
                }
                for (; index < newRowCells.length; index++) {
                    cells[i][indexRows] = newRowCells[index];
                    if (cells[i][indexRows] != null) {
                        cells[i][indexRows].setColumn(indexRows);
                    }
                    indexRows++;
                }
            }
            this.columnIndexes = newColumnIndexes;
        }

        /**
         * 插入列数组
         *
         * @param index      插入位置
         * @param cellColumn 插入的列索引
         * @return 插入的列索引个数
         */
        protected int insertColumns(int index, int[] cellColumn) {
            // Only the column mapping and the row arrays change. The inserted slots are left null.
            int[] newColumnIndexes = new int[this.columnIndexes.length + cellColumn.length];
            System.arraycopy(this.columnIndexes, 0, newColumnIndexes, 0, index);
            System.arraycopy(cellColumn, 0, newColumnIndexes, index,
                    cellColumn.length);
            System.arraycopy(this.columnIndexes, index, newColumnIndexes, index + cellColumn.length, this.columnIndexes.length - index);
            for (int i = 0; i < cells.length; i++) {
                BoxCell[] newRowCells = cells[i];
                cells[i] = new BoxCell[this.columnIndexes.length + cellColumn.length];
                System.arraycopy(newRowCells, 0, cells[i], 0, index);
                System.arraycopy(newRowCells, index, cells[i], index + cellColumn.length, newRowCells.length - index);
                // 纵向扩展以外的单元格重新设置列坐标, 合并单元格按跨列数回退
                int spanCount = 0;
                for (int j = index + cellColumn.length, n = cells[i].length; j < n; j++) {
                    BoxCell cell = cells[i][j];
                    if (cell != null) {
                        CellExpandAttr attr = cell.getCellExpandAttr();
                        // Cells with no expand attribute, or with direction 2, are skipped and
                        // keep their old column value even though they moved right.
                        if (attr == null || attr.getDirection() == 2) {
                            continue;
                        }
                        if (cell.getColumnSpan() > 1) {
                            // Merged cells appear in each column they cover, and every copy is set
                            // to the first covered column. For a three-column cell now at columns
                            // 5, 6 and 7, spanCount runs 1, 2, 3 and all three set column 5
                            // (5+1-1, 6+1-2, 7+1-3). This assumes the copies sit next to each
                            // other in the row.
                            if (++spanCount <= cell.getColumnSpan()) {
                                cell.setColumn(j + 1 - spanCount);
                            }
                            // Reset once the last copy of a merged cell is seen, so the next
                            // merged cell to the right starts counting again from 1.
                            if (spanCount == cell.getColumnSpan()) {
                                spanCount = 0;
                            }
                        } else {
                            cell.setColumn(j);
                        }
                    }
                }
            }
            this.columnIndexes = newColumnIndexes;
            return cellColumn.length;
        }

        /**
         * 创建结果即计算过程结束后的Report
         *
         * @param worksheet   正在计算的sheet
         * @param cellElement 执行者
         * @return 结果report
         */
        ResultECReport createResultReport(WorkSheet worksheet, Actor cellElement) {
            AbstractResECWorkSheet resultECWorkSheet = cellElement.createResultECWorkSheet(PageContext.this);

            try {
                worksheet.cloneWithoutCellCase(resultECWorkSheet);
            } catch (CloneNotSupportedException ce) {
                throw new RuntimeException(ce);
            }

            // The worksheet is cloned without its cells first. buildResultSheet then binds this
            // CellCase as the cell container.
            resultECWorkSheet = buildResultSheet(resultECWorkSheet, worksheet, cellElement, false);

            cellElement.cacheCellElement(resultECWorkSheet, 800, 1, false);

            return resultECWorkSheet;
        }

        /**
         * 创建结果即计算过程结束后的Block
         *
         * @param polyC       正在计算的块
         * @param cellElement 执行者
         * @return 结果块
         */
        private ResultECBlock createResultBlock(PolyECBlock polyC, Actor cellElement) {
            ResultECBlock block = cellElement.createResultECBlock();
            try {
                polyC.cloneWithoutCellCase(block);
            } catch (CloneNotSupportedException ce) {
                throw new RuntimeException(ce);
            }

            block = buildResultBlock(block, polyC, cellElement);

            block.cacheCellElement(800, 1, false);

            return block;
        }

        /**
         * add to cellList
         *
         * @param box    decide where to put the picture
         * @param ele    the wrapping object
         * @param width  width of picture in pixels
         * @param height height of picture in pixels
         */
        private void addPendingChart(BoxCell box, Object ele, int width, int height) {
            Map map = new HashMap<>();
            map.put("box", box);
            map.put("element", ele);
            map.put("width", width);
            map.put("height", height);
            cellList.add(map);
        }

        /**
         * collect all the charts in cells of current element case
         *
         * @param rec the result element case
         */
        private void collectChartElements(ResultElementCase rec) {
            DynamicUnitList resultCurColWidthList = ReportHelper
                    .createColumnWidthList(rec);
            DynamicUnitList resultCurRowHeightList = ReportHelper
                    .createRowHeightList(rec);

            // collect all the charts in current EC, note current EC might be
            // result EC
            for (int i = 0, len = cells.length; i < len; i++) {
                BoxCell[] rowCells = cells[i];
                for (int j = 0, m = rowCells.length; j < m; j++) {
                    // Only anchor positions are read, so each merged chart is queued once. Its
                    // width and height cover the full span, in pixels at 96 dpi.
                    if (rowCells[j] == null
                            || rowCells[j].getRow() != i
                            || rowCells[j].getColumn() != j) {
                        continue;
                    }

                    Object nodeValue = rowCells[j].getValue();

                    if (nodeValue instanceof BaseChartCollection) {
                        BaseChartCollection chartCollection = (BaseChartCollection) nodeValue;
                        try {
                            BaseChartCollection chart = (BaseChartCollection) nodeValue;
                            chart.clone();
                        } catch (CloneNotSupportedException e) {
                            // donothing
                        }

                        int width = resultCurColWidthList
                                .getRangeValue(
                                        rowCells[j].getColumn(),
                                        rowCells[j].getColumn()
                                                + rowCells[j].getColumnSpan()).toPixI(96);
                        int height = resultCurRowHeightList
                                .getRangeValue(
                                        rowCells[j].getRow(),
                                        rowCells[j].getRow()
                                                + rowCells[j].getRowSpan()).toPixI(96);
                        // For cell charts the box and the element are the same cell.
                        addPendingChart(rowCells[j], rowCells[j], width, height);
                    }
                }
            }
        }

        private String getSheetName() {
            String sheetName = "";
            // Only form element cases have a name. Otherwise charts get an empty EC name.
            if (PageContext.this.formECSequenceExecutor != null) {
                int index = PageContext.this.formECSequenceExecutor
                        .getCurrentSheetIndex();
                sheetName = ((FormElementCaseProvider) PageContext.this.formECSequenceExecutor.getTemplateByIndex(index))
                        .getName();
            }

            return sheetName;
        }

        /**
         * 处理floatChart
         */
        private void dealWithFloatChart(Object ele, int sheetIdx,
                                        String sheetName, BoxCell box, int width, int height, List chartDepends) {
            FloatElement fe = (FloatElement) ele;
            if (fe.getValue() instanceof BaseChartCollection) {
                // Clears the current cell position on the calculator, so float chart formulas are
                // not evaluated against a position left over from an earlier cell.
                PageContext.this.calculator.setAttribute(ColumnRow.class, null);
                BaseChartCollection chartCollection = (BaseChartCollection) fe.getValue();
                // Float chart IDs come from the element name. Cell chart IDs join the template
                // origin and the result position, so each expanded copy gets its own ID.
                chartCollection.setID("Float__" + fe.getName());
                chartCollection.setSheetIndex(sheetIdx);
                chartCollection.dealFormula(PageContext.this.calculator);
                fe.setValue(dealWithChart(box, calculator, chartCollection, width, height));

                // 收集图表依赖
                if (chartCollection.dependence(calculator) != null) {
                    chartDepends.addAll(Arrays.asList(chartCollection.dependence(calculator)));
                }
            }
        }

        /**
         * 处理cellChart
         */
        private void dealWithCellChart(Object ele, int sheetIdx,
                                       String sheetName, BoxCell box, int width, int height, List chartDepends) {
            BoxCell cell = (BoxCell) ele;
            if (cell.getValue() instanceof BaseChartCollection) {
                BaseChartCollection chartCollection = (BaseChartCollection) cell.getValue();
                chartCollection.setID("Cells__" + cell.getColumnRowFrom().toString() + "__"
                        + ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
                chartCollection.setSheetIndex(sheetIdx);
                chartCollection.setECName(sheetName);
                cell.setValue(dealWithChart(box, calculator, chartCollection, width, height));

                // 收集图表依赖
                if (chartCollection.dependence(calculator) != null) {
                    chartDepends.addAll(Arrays.asList(chartCollection.dependence(calculator)));
                }
            }
        }

        /**
         * pending chart处理
         */
        private void processPendingCharts() {
            // Without a sheet sequence executor the sheet index is 0.
            int sheetIdx = PageContext.this.sequenceExecutor == null ? 0
                    : PageContext.this.sequenceExecutor.getCurrentSheetIndex();
            String sheetName = getSheetName();
            List chartDepends = new ArrayList<>();
            for (int i = 0; i < cellList.size(); i++) {
                Map map = (Map) cellList.get(i);
                BoxCell cell = (BoxCell) map.get("box");
                Object ele = map.get("element");
                int width = (Integer) map.get("width");
                int height = (Integer) map.get("height");
                if (ele instanceof BoxCell) {
                    dealWithCellChart(ele, sheetIdx, sheetName, cell, width, height, chartDepends);
                } else if (ele instanceof FloatElement) {
                    dealWithFloatChart(ele, sheetIdx, sheetName, cell, width, height, chartDepends);
                }
            }

            // for widget
            for (int i = 0, len = cells.length; i < len; i++) {
                BoxCell[] arr = cells[i];
                for (int j = 0, m = arr.length; j < m; j++) {
                    // Widgets are marked only after every queued chart has added its dependencies.
                    // Marking inside the chart loop would miss charts queued later.
                    if (arr[j] == null || arr[j].getRow() != i || arr[j].getColumn() != j) {
                        continue;
                    }
                    markChartRelatedWidget(arr[j], chartDepends);
                }
            }

            // The queue is cleared so the next sheet or block built on this CellCase does not
            // process the same charts again.
            cellList.clear();
        }

        // 控件名加$前缀出现在chartDepends中时, 标记该控件与图表相关
        private void markChartRelatedWidget(BoxCell cell, List chartDepends) {
            if (!(cell instanceof WidgetAttrElem)) {
                return;
            }
            Widget widget = ((WidgetAttrElem) cell).getWidget();
            // Only the all-lower and all-upper forms of the widget name are matched. A mixed-case
            // dependency name does not mark the widget.
            if (widget != null && widget.getWidgetName() != null && (
                    chartDepends.contains("$" + widget.getWidgetName().toLowerCase()) || chartDepends
                            .contains("$" + widget.getWidgetName().toUpperCase()))) {
                widget.setChartRelated(true);
            }
        }

        private ResultECBlock buildResultBlock(ResultECBlock block, PolyECBlock polyEC,
                                               Actor actor) {
            //容器绑定
            block.setCellCase(this);

            //设置nameSpace
            NameSpace expandNameSpace = setupNameSpace((ResultElementCase) block, (ElementCase) PageContext.this.templateElementCase, actor);

            //计算器属性
            PageContext.this.calculator.setAttribute(ElementCase.class, block);
            // Unlike a sheet, a block resolves Report to the template report and table data to its
            // book.
            PageContext.this.calculator.setAttribute(Report.class, PageContext.this.report);
            PageContext.this.calculator.setAttribute(TableDataSource.class, PageContext.this.report.getBook());

            // This must run after setupNameSpace, because the cells are expanded there.
            processReportHeaderFooter(PageContext.this.report, true);

            buildCellCase(block, actor);

            // float元素调整
            adjustFloatElements(block, ReportHelper.createRowHeightList(polyEC), ReportHelper.createColumnWidthList(polyEC));

            // chart处理
            collectChartElements(block);

            processPendingCharts();

            // These steps run in a fixed order: float adjustment needs the final row and column
            // sizes, and charts must be collected before they are processed. Recalculation and the
            // index mapping follow, and the namespace is removed only after them.
            ResultCaseProcessor.process(block, PageContext.this.calculator);

            //扩展重新计算
            block.recalculateCellCase();

            // 根据扩展后的表格进行重新定位
            int[][] indexes = extendIndexes((ElementCase) block);

            //去除nameSpace
            PageContext.this.calculator.removeNameSpace(expandNameSpace);

            // 设置映射行列变换数组
            block.setRowMappingArray(indexes[0]);
            block.setColumnMappingArray(indexes[1]);

            return block;
        }

        /**
         * build resultWorkSheet finally, that is, extend the worksheet and reset the critical values.
         *
         * @param aws     The result worksheet being built.
         * @param ws      The template worksheet.
         * @param polyEC  The currently Actor
         * @param boxEdit passed on when processing the cells
         * @return The real resultworksheet
         */
        public AbstractResECWorkSheet buildResultSheet(AbstractResECWorkSheet aws, WorkSheet ws,
                                                       Actor polyEC, boolean boxEdit) {
            //容器绑定
            aws.setCellCase(this);

            //设置nameSpace
            NameSpace expandNameSpace = setupNameSpace((ResultElementCase) aws, (ElementCase) PageContext.this.templateElementCase, polyEC);

            //计算器属性
            PageContext.this.calculator.setAttribute(ElementCase.class, aws);
            // A result sheet is its own Report for formulas. Table data comes from the template
            // worksheet.
            PageContext.this.calculator.setAttribute(Report.class, aws);
            PageContext.this.calculator.setAttribute(TableDataSource.class, ws.getTableDataSource());

            processReportHeaderFooter(aws, false);

            processCells(aws, polyEC, boxEdit);

            convertFreezePosition(aws);

            // float元素调整
            adjustFloatElements(aws, ReportHelper.createRowHeightList(ws), ReportHelper
                    .createColumnWidthList(ws));

            // chart处理
            collectChartElements(aws);

            processPendingCharts();

            ResultCaseProcessor.process(aws, PageContext.this.calculator);

            //分页sheet按WorkSheetAttr的扩展方向处理
            if (aws instanceof PageRWorkSheet) {
                // Only paged sheets built from a WorkSheet template whose attribute direction is
                // not 2 are expanded.
                if (ws.getTemplateReport() instanceof WorkSheet) {
                    WorkSheet worksheet = ws;
                    if (worksheet.getWorkSheetAttr() != null
                            && worksheet.getWorkSheetAttr().getDirection() != 2) {
                        // expandSheet may return a different sheet. aws is reassigned so
                        // recalculation and the mapping arrays apply to the expanded one.
                        aws = expandSheet((PageRWorkSheet) aws, worksheet.getWorkSheetAttr());
                    }
                }
            }

            //扩展重新计算
            aws.recalculateCellCase();

            // 根据扩展后的表格进行重新定位
            int[][] indexes = extendIndexes((ElementCase) aws);

            //去除nameSpace
            PageContext.this.calculator.removeNameSpace(expandNameSpace);

            // 设置映射行列变换数组
            aws.setRowMappingArray(indexes[0]);
            aws.setColumnMappingArray(indexes[1]);

            return aws;
        }

        /**
         * build resultFormElementCase finally, that is, extend the worksheet and reset the critical values.
         *
         * @param rwsh   The ResultWorksheet being initiated.
         * @param form   The formElementCase supplying the table data source.
         * @param actor  The currently Actor
         * @return The real ResultWorkSheet
         */
        public AbstractResECWorkSheet buildFormSheet(AbstractResECWorkSheet rwsh, FormElementCase form,
                                                     Actor actor) {
            //容器绑定
            rwsh.setCellCase(this);

            //设置nameSpace
            NameSpace ns = setupNameSpace((ResultElementCase) rwsh, (ElementCase) PageContext.this.templateElementCase, actor);

            //计算器属性
            PageContext.this.calculator.setAttribute(ElementCase.class, rwsh);
            PageContext.this.calculator.setAttribute(Report.class, rwsh);
            PageContext.this.calculator.setAttribute(TableDataSource.class, form.getTableDataSource());

            // Forms skip header and footer processing and float adjustment.
            processCells(rwsh, actor, false);

            convertFreezePosition(rwsh);

            // chart处理
            collectChartElements(rwsh);

            processPendingCharts();

            ResultCaseProcessor.process(rwsh, PageContext.this.calculator);

            // Forms always call expandSheet. This requires the template element case to be a
            // FormElementCase and the sheet to be a PageRWorkSheet.
            AbstractResECWorkSheet aws = expandSheet((PageRWorkSheet) rwsh,
                    ((FormElementCase) PageContext.this.templateElementCase)
                            .getWorkSheetAttr());

            //扩展重新计算
            aws.recalculateCellCase();

            // 根据扩展后的表格进行重新定位
            int[][] indexes = extendIndexes((ElementCase) aws);

            //去除nameSpace
            PageContext.this.calculator.removeNameSpace(ns);

            // 设置映射行列变换数组
            aws.setRowMappingArray(indexes[0]);
            aws.setColumnMappingArray(indexes[1]);

            return aws;
        }

        /**
         * Description: 设置nameSpace<br>
         *
         * @param clone    The target cloned ResultElementCase.
         * @param template The parsed template ElementCase.
         * @param actor    The currently Actor
         * @return The nameSpace pushed into the calculator.
         */
        private NameSpace setupNameSpace(ResultElementCase clone, ElementCase template, Actor actor) {
            // The namespace pushed here stays on the calculator until the build method removes it.
            // The caller receives it for that purpose.
            PageContext.this.calculator.setAttribute(ExTool.TAG, PageContext.this.exTool);
            NameSpace ns = new PageContextNameSpace(PageContext.this);
            PageContext.this.calculator.pushNameSpace(ns);

            //处理每个起始位置上的单元格
            for (int i = 0, len = this.cells.length; i < len; i++) {
                BoxCell[] rowCells = this.cells[i];
                for (int j = 0, c = rowCells.length; j < c; j++) {
                    // Only the anchor position of each cell is expanded, so a merged cell
                    // referenced from several slots is expanded once.
                    if (rowCells[j] != null
                            && rowCells[j].getRow() == i
                            && rowCells[j].getColumn() == j) {
                        expandCell(rowCells[j], actor);
                    }
                }
            }

            // float element, 只将图表抽取出来,放在cellList里面, 公式求值
            for (Iterator iter = clone.floatIterator(); iter.hasNext(); ) {
                FloatElement floatElem = (FloatElement) iter.next();
                Object value = floatElem.getValue();
                if (value instanceof BaseChartCollection) {
                    //处理chart
                    addPendingChart(null, floatElem, floatElem.getWidth()
                            .toPixI(96),
                            floatElem.getHeight().toPixI(96));
                } else if (value instanceof Formula) {
                    try {
                        // The first character of the formula content is dropped before evaluation.
                        // If evaluation fails, the error is logged and the float keeps its Formula
                        // value.
                        floatElem.setValue(calculator.evalValue(((Formula) value).getContent().substring(1)));
                    } catch (UtilEvalError e1) {
                        FRContext.getLogger().error(e1.getMessage(), e1);
                    }
                }
            }

            //重新设置行列高度
            for (int i = 0, len = this.rowIndexes.length; i < len; i++) {
                // Heights and widths are copied after expansion, through the mapping arrays. For
                // example, rowIndexes {0, 1, 1, 1, 2} gives result rows 1 to 3 the height of
                // template row 1.
                clone.setRowHeight(i, template.getRowHeight(this.rowIndexes[i]));
            }
            for (int i = 0, len = this.columnIndexes.length; i < len; i++) {
                clone.setColumnWidth(i, template.getColumnWidth(this.columnIndexes[i]));
            }

            return ns;
        }

        /**
         * float元素调整
         *
         * @param clone              结果块
         * @param rwCurRowHeightList 模板块的行高
         * @param rwCurColWidthList  模板块的列宽
         */
        private void adjustFloatElements(ResultElementCase clone,
                                         DynamicUnitList rwCurRowHeightList, DynamicUnitList rwCurColWidthList) {
            DynamicUnitList resultCurColWidthList = ReportHelper
                    .createColumnWidthList(clone);
            DynamicUnitList resultCurRowHeightList = ReportHelper
                    .createRowHeightList(clone);

            // 浮动元素的位置调整
            for (Iterator iter = clone.floatIterator(); iter.hasNext(); ) {
                FloatElement floatElem = (FloatElement) iter.next();
                adjustFloatPosition(resultCurColWidthList, resultCurRowHeightList, floatElem,
                        rwCurRowHeightList, rwCurColWidthList);
            }
        }

        /**
         * 转换冻结的位置
         *
         */
        private void convertFreezePosition(ResultElementCase clone) {
            // 冻结状态
            ColumnRow freezeCor = clone.getReportPageAttr().getFreezeColumnRow();
            // A null freeze position means nothing is frozen, and nothing is converted.
            if (freezeCor == null) {
                return;
            }

            // The freeze position is given in template coordinates and is mapped to the result
            // position.
            int row = resolveRowIndex(freezeCor.row, true);
            int column = resolveColumnIndex(freezeCor.column, true);

            clone.getReportPageAttr().setFreezeColumnRow(
                    ColumnRow.valueOf(column, row));
        }

        /**
         * 浮动元素位置调整
         *
         * @param resultCurColWidthList  结果块的列宽
         * @param resultCurRowHeightList 结果块的行高
         * @param floatElem              浮动元素
         * @param rwCurRowHeightList     模板块的行高
         * @param rwCurColWidthList      模板块的列宽
         */
        private void adjustFloatPosition(DynamicUnitList resultCurColWidthList,
                                         DynamicUnitList resultCurRowHeightList, FloatElement floatElem,
                                         DynamicUnitList rwCurRowHeightList, DynamicUnitList rwCurColWidthList) {
            // The start column and row are found from the template sizes, because the float's
            // distances are still measured against the template.
            Point ltp = ReportHelper.calculateStartColumnAndRowOfFloatElement(
                    rwCurColWidthList,
                    rwCurRowHeightList,
                    floatElem);

            int oldstartC = (int) ltp.getX();
            int oldstartR = (int) ltp.getY();

            int newStartC = resolveColumnIndex(oldstartC, true);
            int newStartR = resolveRowIndex(oldstartR, true);

            // The float's offset moves by the extra size added before its start cell. For example,
            // if the rows above template row 3 total 60 and the rows above its result row total
            // 140, topDistance grows by 80.
            long oldY = resultCurRowHeightList.getRangeValue(0, newStartR).toFU()
                    - rwCurRowHeightList.getRangeValue(0, oldstartR).toFU();
            long oldX = resultCurColWidthList.getRangeValue(0, newStartC).toFU() -
                    rwCurColWidthList.getRangeValue(0, oldstartC).toFU();

            floatElem.setLeftDistance(FU.getInstance(floatElem.getLeftDistance().toFU() + oldX));
            floatElem.setTopDistance(FU.getInstance(floatElem.getTopDistance().toFU() + oldY));
        }

        /**
         * 处理块中的单元格
         *
         * @param ec    要处理的块
         * @param actor 执行者
         */
        public void buildCellCase(ElementCase ec, Actor actor) {
            processCells(ec, actor, false);
        }
    }
}
