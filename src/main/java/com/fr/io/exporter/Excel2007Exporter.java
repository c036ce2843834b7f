/*
 * Converts a computed report workbook into an Excel 2007 and later (.xlsx) file with Apache POI's
 * XSSF model and writes it to an output stream. export resets the per-workbook caches, builds the
 * POI workbook, passes it to the inherited exportBook, writes the collected formulas and then
 * serializes the workbook. innerExportReports cuts each report into blocks within the 2007 row and
 * column limits, and each block becomes one sheet. For a sheet, page settings and hidden rows and
 * columns are handled first, then each cell is walked once for sizes, values, styles, merges and
 * comments, and floating elements are drawn last. Cell styles and fonts are cached in inherited
 * hashes that are only valid for the workbook being built.
 */
package com.fr.io.exporter;

import com.fr.base.CustomConfigManager;
import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Painter;
import com.fr.base.ResultFormula;
import com.fr.base.Style;
import com.fr.base.TextFormat;
import com.fr.base.Utils;
import com.fr.base.background.ColorBackground;
import com.fr.base.background.PatternBackground;
import com.fr.base.chart.BaseChartPainter;
import com.fr.cache.list.IntList;
import com.fr.general.Background;
import com.fr.general.DateUtils;
import com.fr.general.FRFont;
import com.fr.general.Inter;
import com.fr.io.attr.ExcelExportAttr;
import com.fr.io.attr.ReportExportAttr;
import com.fr.io.core.ExcelExporterReport;
import com.fr.io.exporter.poi.wrapper.POICellAction;
import com.fr.io.exporter.poi.wrapper.POIFontAction;
import com.fr.io.exporter.poi.wrapper.POIRichStringAction;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.io.exporter.poi.wrapper.PaperSettingWrapper;
import com.fr.io.exporter.poi.wrapper.XssfCellStyleWrapper;
import com.fr.io.exporter.poi.wrapper.XssfCellWrapper;
import com.fr.io.exporter.poi.wrapper.XssfClientAnchorWrapper;
import com.fr.io.exporter.poi.wrapper.XssfFontWrapper;
import com.fr.io.exporter.poi.wrapper.XssfFooterWrapper;
import com.fr.io.exporter.poi.wrapper.XssfHeaderWrapper;
import com.fr.io.exporter.poi.wrapper.XssfPatriarchWrapper;
import com.fr.io.exporter.poi.wrapper.XssfPrintSetupWrapper1;
import com.fr.io.exporter.poi.wrapper.XssfRichStringWrapper;
import com.fr.io.exporter.poi.wrapper.XssfSheetWrapper;
import com.fr.io.exporter.poi.wrapper.XssfWorkbookWrapper;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.performance.PerformanceManager;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.core.ReportUtils;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.ExportConstants;
import com.fr.stable.StringUtils;
import com.fr.stable.monitor.MemoryHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAnchoringType;

/**
 * Excel2007以上版本的导出类
 */
public class Excel2007Exporter<T> extends AbstractExcelExporter<T> {

    /**
     * Lazily created style for cells whose Style is null, shared by all such cells of one
     * workbook; export resets it because a POI cell style belongs to the workbook that created it.
     */
    protected XSSFCellStyle defaultXSSFCellStyle = null;

    /**
     * Returned by getXSSFDataFormat when set; export clears it together with the other
     * per-workbook state.
     */
    private XSSFDataFormat format = null;
    /**
     * Excel measures column width in 1/256 of a character and allows at most 255 characters, so
     * 255 * 256 = 65280 is the largest width passed to setColumnWidth.
     */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    private int count = 0;

    public Excel2007Exporter() {
        this(null);
    }

    /**
     * 构造函数
     *
     * @param paperSettingList 纸张设置参数列表
     */
    public Excel2007Exporter(List<PaperSettingProvider> paperSettingList) {
        // Read by dealWithPageSetting, which picks the entry for each report by its index.
        this.paperSettingList = paperSettingList;
    }

    /**
     * 导出ResultWorkbook
     *
     * @param destination    java.io.OutputStream对象
     * @param workbook com.fr.main.workbook.ResultWorkBook对象
     * @throws Exception 异常
     */
    @Override
    public void export(OutputStream destination, ResultWorkBook workbook) throws Exception {
        export(destination, workbook, false);
    }


    /**
     * 导出ResultWorkbook
     *
     * @param destination    java.io.OutputStream对象
     * @param workbook com.fr.main.workbook.ResultWorkBook对象
     * @param perfect  是否完美导出
     * @throws Exception 异常
     */
    public void export(OutputStream destination, ResultWorkBook workbook, boolean perfect) throws Exception {
        // The null check comes before the caches are cleared, so a rejected call leaves the state
        // of a previous export untouched.
        if (workbook == null) {
            throw new Exception("Report can not be null!");
        }
        List<Report> reportlets = new ArrayList<Report>();
        // 重置变量
        defaultXSSFCellStyle = null;
        // Both caches hold POI objects tied to one workbook; without clearing, a second export
        // would hand styles or fonts from the old workbook to the new one.
        hssfFontHash.clear();
        hssfCellStyleHash.clear();
        format = null;
        // 创建Workbook
        XSSFWorkbook wb = new XSSFWorkbook();
        // The default font is set before exportBook so it is in place before any cell is styled.
        setDefaultFont(new XssfWorkbookWrapper(wb));
        // formulaCells and formulaTexts are parallel lists: entry i of the text list belongs to
        // the POI cell at entry i of the cell list, so every add to one must be matched by exactly
        // one add to the other.
        List formulaCells = new ArrayList();
        List formulaTexts = new ArrayList();
        exportBook(workbook, new XssfWorkbookWrapper(wb), formulaCells, formulaTexts, reportlets, perfect);
        // Formulas are written only after exportBook has created every sheet.
        dealWithFormula(formulaCells, formulaTexts);
        if (StringUtils.isNotEmpty(getPassword(workbook))) {
            // No password is applied to an Excel 2007 file; a non-empty password only produces
            // this error log entry and the file is still written.
            FRContext.getLogger().error(Inter.getLocText("FR-Engine_Excel2007-not-support-pwd"));
        }
        // 以下输出workbook到destination.
        wb.write(destination);
        destination.flush();
    }

    /**
     * 处理公式
     */
    private void dealWithFormula(List formulaCells, List formulaTexts) {
        int size = formulaCells.size();
        // Pairs each collected cell with the text at the same index; the two lists must have the
        // same size.
        for (int i = 0; i < size; i++) {
            XSSFCell poiCell = (XSSFCell) formulaCells.get(i);
            String formulaText = (String) formulaTexts.get(i);
            dealWithFormula(new XssfCellWrapper(poiCell), formulaText);
        }
    }

    /**
     * 按Excel2007的最大行列数拆分报表, 每一部分导出为一个sheet
     */
    @Override
    protected void innerExportReports(ResultECReport resultReport, ResultWorkBook workbook, POIWorkbookAction workbookAction, List formulaCells, List<String> formulaTexts, List<Report> reports, int reportIndex) {
        // Cuts the report into blocks of at most MAX_COLS_2007 columns by MAX_ROWS_2007 rows; for
        // example, a report narrower than MAX_COLS_2007 with 2.5 times MAX_ROWS_2007 rows gives
        // one column strip and three row blocks, exported as sheets "name", "name_2" and "name_3".
        int columnCount = resultReport.getColumnCount();
        int rowCount = resultReport.getRowCount();
        Point curOffset = new Point(0, 0);
        // part is not reset for each column strip, so suffixes keep counting across strips instead
        // of restarting.
        int part = 1;
        while (curOffset.x < columnCount) {
            curOffset.y = 0;
            while (curOffset.y < rowCount) {
                try {
                    ExcelExporterReport exportReport = new ExcelExporterReport(resultReport, curOffset.x, curOffset.y,
                            Math.min(columnCount - curOffset.x, ExportConstants.MAX_COLS_2007), Math.min(rowCount - curOffset.y, ExportConstants.MAX_ROWS_2007));
                    String name = workbook.getReportName(reportIndex);
                    innerExportReport(exportReport,
                            workbook.getReportExportAttr(), name + (part == 1 ? StringUtils.EMPTY : "_" + part),
                            (XSSFWorkbook) workbookAction.getWorkbook(), formulaCells, formulaTexts, reportIndex);
                } catch (Exception e) {
                    // A failing block is only logged with its message and the loops go on, so the
                    // other blocks of the report still become sheets.
                    FRContext.getLogger().error(e.getMessage());
                }
                // part grows even after a failed block, so sheet suffixes stay tied to the block
                // position.
                curOffset.y += ExportConstants.MAX_ROWS_2007;
                part++;
            }
            curOffset.x += ExportConstants.MAX_COLS_2007;
        }
    }


    protected void innerExportReport(Report report, ReportExportAttr attr, String reportName, XSSFWorkbook wb, List formulaCells, List formulaTexts, int reportIndex) throws Exception {
        // 先以reportlet的ReportExportAttr设置为默认值,然后再调整具体的值
        ExcelExportAttr ecExportAttr = attr == null ? new ExcelExportAttr() : attr.getExcelExportAttr();
        // 输出到WorkBook
        XSSFSheet sheet = wb.createSheet();

        // Sheet protection is applied only when a protect word is given; null or empty leaves the
        // sheet unprotected.
        if (StringUtils.isNotEmpty(ecExportAttr.getProtectedWord())) {
            sheet.protectSheet(ecExportAttr.getProtectedWord());
        }
        // The sheet is named through the base-class helper after it has been created.
        setSheetName(new XssfWorkbookWrapper(wb), reportName);
        iterateReport((ElementCase) report, sheet, wb, formulaCells, formulaTexts, ecExportAttr, reportIndex);
    }

    /**
     * Protected hook; here it only forwards to dealWithPageSetting with the element case cast to
     * Report.
     */
    protected void dealECReportAndBlockPageSetting(ElementCase elementCase, XSSFSheet sheet, int reportIndex) {
        dealWithPageSetting((Report) elementCase, sheet, reportIndex);
    }

    /**
     * 隐藏的行 / 列
     * exportHidedRow true表示导出隐藏行，false则不导出
     * exportHidedColumn true表示导出隐藏列，false则不导出
     */
    private void dealHid(ElementCase elementCase, XSSFSheet sheet, IntList hiddenRows, IntList hiddenColumns, DynamicUnitList rowHeightLaps, DynamicUnitList columnWidthLaps, boolean exportHidedRow, boolean exportHidedColumn) {
        // 优先处理行隐藏.仅导出可视行
        if (!exportHidedRow) {
            // Walks backwards so that removing index i does not shift the indexes still to be
            // checked; hiddenRows therefore fills in descending order, and the size list is left
            // compacted so later lookups use row numbers with hidden rows removed.
            for (int i = rowHeightLaps.size() - 1; i >= 0; i--) {
                if (rowHeightLaps.get(i).equal_zero()) {
                    hiddenRows.add(i);
                    rowHeightLaps.remove(i);
                }
            }
        }
        // 列隐藏.
        if (!exportHidedColumn) {
            // Same backward walk for columns: zero-width columns are recorded in hiddenColumns and
            // removed from the width list.
            for (int i = columnWidthLaps.size() - 1; i >= 0; i--) {
                if (columnWidthLaps.get(i).equal_zero()) {
                    hiddenColumns.add(i);
                    columnWidthLaps.remove(i);
                }
            }
        }
        // 如果有冻结. x，y 要考虑隐藏单元格.
        if (elementCase.getReportPageAttr() != null && elementCase.getReportPageAttr().getFreezeColumnRow() != null) {
            ColumnRow columnRow = elementCase.getReportPageAttr().getFreezeColumnRow();
            int column = columnRow.getColumn();
            int row = columnRow.getRow();
            for (int index = 0; index < columnRow.getColumn(); index++) {
                if (hiddenColumns.contain(index)) {
                    column--;
                }
            }
            for (int index = 0; index < columnRow.getRow(); index++) {
                if (hiddenRows.contain(index)) {
                    row--;
                }
            }
            // createFreezePane takes the split column first and the split row second.
            sheet.createFreezePane(column, row);
        }
    }

    private void iterateReport(ElementCase elementCase, XSSFSheet sheet, XSSFWorkbook wb, List formulaCells, List formulaTexts, ExcelExportAttr excelAttr, int reportIndex) throws Exception {
        // Page setup is done before any cell is written.
        dealECReportAndBlockPageSetting(elementCase, sheet, reportIndex);
        // Columns that never get an explicit width keep this default of 9 characters.
        sheet.setDefaultColumnWidth(9);
        // 遍历Cell 一次且均只遍历一次
        Iterator elIt = elementCase.cellIterator();
        // Both size lists are compacted in place by dealHid, so every index read from them later
        // is a position after hidden rows and columns are removed.
        DynamicUnitList rowHeightLaps = ReportHelper.getRowHeightList(elementCase);
        DynamicUnitList columnWidthLaps = ReportHelper.getColumnWidthList(elementCase);
        IntList hiddenRows = new IntList();
        IntList hiddenColumns = new IntList();
        boolean exportHidedRow = excelAttr.isExportHidedRow();
        boolean exportHidedColumn = excelAttr.isExportHidedColumn();
        dealHid(elementCase, sheet, hiddenRows, hiddenColumns, rowHeightLaps, columnWidthLaps, exportHidedRow, exportHidedColumn);
        // 当前列,形成合并
        int currentColumn = -1;
        // 当前行,形成合并
        int currentRow = -1;
        // Passed as null, so createXSSFCell always looks the row up from the sheet.
        XSSFRow xlsRow = null;
        // Drawing for in-cell pictures and floating elements.
        XSSFDrawing dp = sheet.createDrawingPatriarch();
        XSSFDrawing dpComment = null;
        // A comment drawing is only created when this report has postiles; createXSSFCell only
        // reads dpComment under the same condition.
        if (columnRowPostileMaps != null && columnRowPostileMaps[reportIndex] != null) {
            dpComment = sheet.createDrawingPatriarch();
        }
        Calculator calculator = Calculator.createCalculator();
        // The calculator receives the hidden rows, hidden columns and element case before any cell
        // formula is evaluated.
        setAttr4ECReportSIL(calculator, hiddenRows, hiddenColumns, elementCase);
        // currentRow and currentColumn start at -1, meaning no row or column has been sized yet;
        // iteratorCell works on its own copies.
        iteratorCell(elIt, hiddenColumns, hiddenRows, currentRow, currentColumn, exportHidedColumn, exportHidedRow, elementCase, sheet, rowHeightLaps, columnWidthLaps, xlsRow, formulaCells, wb, excelAttr, reportIndex, calculator, formulaTexts, dpComment, dp);
        // Floating elements are placed after all cells, using the same compacted size lists.
        dealWithFloatElement(elementCase, dp, rowHeightLaps, columnWidthLaps, sheet, wb);
    }

    private void iteratorCell(Iterator elIt, IntList hiddenColumns, IntList hiddenRows, int currentRow, int currentColumn, boolean exportHidedColumn, boolean exportHidedRow, ElementCase elementCase, XSSFSheet sheet, DynamicUnitList rowHeightLaps, DynamicUnitList columnWidthLaps, XSSFRow xlsRow, List formulaCells, XSSFWorkbook wb, ExcelExportAttr excelAttr, int reportIndex, Calculator calculator, List formulaTexts, XSSFDrawing dpComment, XSSFDrawing dp) {
        long i = 0;
        while (elIt.hasNext()) {
            // i is tested before it grows, so the memory check runs on the first cell and then on
            // cells 1024, 2048 and so on.
            if ((i++ & 0x3ff) == 0) {
                // 每做1024次检查一下,防止频繁检查造成额外累加运算开销。
                MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
            }
            CellElement ce = (CellElement) elIt.next();
            int col = ce.getColumn();
            int row = ce.getRow();
            int colspan = ce.getColumnSpan();
            int rowspan = ce.getRowSpan();
            // 除掉列 行隐藏后的行列号
            int[] nows = dealWithHiddenCR(row, rowspan, hiddenRows);
            int nowRow = nows[0];
            int nowRowSpan = nows[1];
            nows = dealWithHiddenCR(col, colspan, hiddenColumns);
            int nowCol = nows[0];
            int nowColSpan = nows[1];
            if (nowRowSpan <= 0 || nowColSpan <= 0) {
                // row或者col被隐藏了.
                continue;
            }
            // lastCol and lastRow are inclusive; a cell at compacted column 2 spanning 3 columns
            // ends at column 4.
            int lastCol = nowCol + nowColSpan - 1;
            int lastRow = nowRow + nowRowSpan - 1;
            //若是导出隐藏列，则调用setColumnHidden方法设置Excel隐藏列
            //要不然不隐藏
            currentColumn = setColumnWidth(currentColumn, lastCol, exportHidedColumn, sheet, columnWidthLaps);
            currentRow = setRowHeight(currentRow, lastRow, exportHidedRow, sheet, rowHeightLaps);
            // 分页
            setColumnRowBreak(ce, new XssfSheetWrapper(sheet), nowCol, nowRow, lastCol, lastRow);
            CellGUIAttr cellGUIAttr = ce.getCellGUIAttr();
            if (cellGUIAttr == null) {
                cellGUIAttr = CellGUIAttr.DEFAULT_CELLGUIATTR;
            }
            // A cell that prints neither content nor background gets no POI cell, style or merge,
            // although its rows and columns have already been sized above.
            if (!cellGUIAttr.isPrintContent() && !cellGUIAttr.isPrintBackground()) {
                continue;
            }
            // 重设每个单元格
            for (int m = nowCol, mColspan = nowCol + nowColSpan; m < mColspan; m++) {
                for (int n = nowRow, nRowspan = nowRow + nowRowSpan; n < nRowspan; n++) {
                    // createXSSFCell receives lastCol and nowRow as the comment position, so a
                    // postile can only attach at the top-right position of the cell; for a cell at
                    // column 2 spanning 3 columns in row 5, the lookup key is column 4, row 5.
                    XSSFCell poiCell = createXSSFCell(xlsRow, sheet, n, m, lastCol, nowRow, reportIndex, elementCase, dpComment);
                    // Only the top-left position carries a value. After the skip above,
                    // printContent or printBackground is true, so this test reduces to
                    // printContent: a cell that prints only its background gets the style and no
                    // value.
                    if (m == nowCol && n == nowRow && (cellGUIAttr.isPrintContent() || !cellGUIAttr.isPrintBackground())) {
                        dealWithValue(ce, formulaCells, poiCell, excelAttr, calculator, formulaTexts, cellGUIAttr, wb, rowHeightLaps, columnWidthLaps, nowCol, nowRow, nowColSpan, nowRowSpan, dp);
                    } else {
                        poiCell.setCellStyle(createXSSFCellStyle(wb, ce.getStyle()));
                    }
                }
            }
            // The merged region uses compacted coordinates, the same ones the POI cells were
            // created at.
            if (nowRowSpan > 1 || nowColSpan > 1) {
                sheet.addMergedRegion(new CellRangeAddress(
                        nowRow,
                        nowRow + nowRowSpan - 1,
                        (short) nowCol,
                        (short) (nowCol + nowColSpan - 1)
                ));
            }
        }
    }

    /**
     * 设置行高, 高度为零的行按exportHidedRow调用setZeroHeight
     */
    private int setRowHeight(int toRow, int fromRow, boolean exportHidedRow, XSSFSheet sheet, DynamicUnitList rowHeightLaps) {
        // toRow is the highest row already sized and fromRow the last row this cell needs; the
        // loop restarts at toRow itself, so that row is set again, and starts at 0 when toRow is
        // -1.
        if (toRow >= fromRow) {
            return toRow;
        }
        for (int i = Math.max(0, toRow); i <= fromRow; i++) {
            XSSFRow xssfRow = sheet.getRow(i);
            if (xssfRow == null) {
                // Rows are created here for every index up to fromRow, which is why createXSSFCell
                // can look rows up from the sheet without a null check.
                xssfRow = sheet.createRow(i);
            }
            // Zero-height rows are still in the list only when hidden rows are exported, since
            // dealHid removes them otherwise; such a row is then marked as zero height.
            if (rowHeightLaps.get(i).toFU() <= 0L) {
                xssfRow.setZeroHeight(exportHidedRow);
            } else {
                // The scaled height is capped at 32767 before the cast to short, so a tall row is
                // clamped instead of wrapping to a negative height.
                xssfRow.setHeight((short) Math.min(rowHeightLaps.get(i).toPTValue4Scale2() * CustomConfigManager.getInstance().getExcelAdjustHeight(), 32767));     // POI中1表示为1/20
            }
        }
        return fromRow;
    }


    /**
     * 设置列宽, 宽度为零的列按exportHidedColumn调用setColumnHidden
     */
    private int setColumnWidth(int toColumn, int fromColumn, boolean exportHidedColumn, XSSFSheet sheet, DynamicUnitList columnWidthLaps) {
        if (toColumn >= fromColumn) {
            return toColumn;
        }
        for (int i = Math.max(0, toColumn); i <= fromColumn; i++) {
            // As with rows, zero-width columns only remain when hidden columns are exported, and
            // are then marked hidden.
            if (columnWidthLaps.get(i).toFU() <= 0L) {
                sheet.setColumnHidden((short) i, exportHidedColumn);
            } else {
                // Width is the pixel size at EXCEL_EXPORT_RESOLUTION times the configured
                // adjustment, truncated to int and capped at MAX_COLUMN_WIDTH.
                sheet.setColumnWidth((short) i, Math.min((int) (columnWidthLaps.get(i).toPixD(EXCEL_EXPORT_RESOLUTION) * CustomConfigManager.getInstance().getExcelAdjustWidth()), MAX_COLUMN_WIDTH));
            }
        }
        return fromColumn;
    }

    /**
     * 创建一个Excel中的单元格
     */
    private XSSFCell createXSSFCell(XSSFRow currentXSSFRow, XSSFSheet sheet, int currentRow, int currentColumn, int fromColumn, int fromRow, int reportIndex, ElementCase elementCase, XSSFDrawing dpComment) {
        XSSFRow xssfRow = currentXSSFRow;
        // The row is taken from the sheet unless the given row already has the wanted number;
        // setRowHeight has created all rows up to the current cell's last row.
        if (xssfRow == null || xssfRow.getRowNum() != currentRow) {
            xssfRow = sheet.getRow(currentRow);
        }
        // Each created cell is reported to the runtime monitor.
        PerformanceManager.getRuntimeMonitor().checkAddUnitCount(1, 800);
        XSSFCell xssfCell = xssfRow.createCell((short) currentColumn);
        // A comment is only attached at the position passed as fromColumn and fromRow, and only
        // when this report has a postile map.
        if (currentRow == fromRow && currentColumn == fromColumn && columnRowPostileMaps != null && columnRowPostileMaps[reportIndex] != null) {
            String postileContent = (String) columnRowPostileMaps[reportIndex].get(ColumnRow.valueOf(fromColumn, fromRow));
            if (postileContent != null) {
                // The comment box grows one column at a time until the summed lengths pass the
                // width limit, then takes one more; if each column measured 1000000, the totals
                // 1000000, 2000000, 3000000 and 4000000 stop at the fourth column and the box
                // spans four columns. Rows follow the same rule with the height limit.
                int column = fromColumn;
                int row = fromRow;
                long sum = 0L;
                long totalWidth = 0L;
                while (column < elementCase.getColumnCount()) {
                    totalWidth += elementCase.getColumnWidth(column).getLen();
                    if (totalWidth > 3048000L) { // 批注框宽度上限
                        column++;
                        break;
                    }
                    column++;
                }
                while (row < elementCase.getRowCount()) {
                    sum += elementCase.getRowHeight(row).getLen();
                    if (sum > 4572000L) { // 批注框高度上限
                        row++;
                        break;
                    }
                    row++;
                }
                // The anchor has zero offsets, so the box runs from the top-left corner of the
                // cell to the top-left corner of the computed end column and row.
                XSSFComment comment = dpComment.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) fromColumn, fromRow, (short) column, row));
                XSSFRichTextString str = new XSSFRichTextString(postileContent);
                comment.setString(str);
                comment.setAuthor("FineReport");
                xssfCell.setCellComment(comment);
                return xssfCell;
            }
        }
        return xssfCell;
    }

    /**
     * 处理页面设置
     */
    protected void dealWithPageSetting(Report elementCase, XSSFSheet sheet, int reportIndex) {
        // PaperSettingWrapper joins the paper setting at this report's index with the report's own
        // settings to give margins, paper size and orientation.
        ReportSettingsProvider settings = ReportUtils.getReportSettings(elementCase);
        // 处理纸张/边距/页眉/页脚的部分数据
        PaperSettingWrapper paperSetting = new PaperSettingWrapper(paperSettingList, reportIndex, settings);
        dealWithAlignAndMargin(new XssfSheetWrapper(sheet), settings, paperSetting.getMargin());
        // 打印设置
        dealWithPrintSetUp(new XssfPrintSetupWrapper1(sheet.getPrintSetup()), paperSetting.getPaperSize(), paperSetting.getOrientation(), settings);
        // 页眉
        if (settings.getHeaderHeight().more_than_zero()) {
            XssfHeaderWrapper wrapper = new XssfHeaderWrapper(sheet.getHeader());
            applyReportHFHeader(elementCase.getHeader(0), wrapper);
        }
        // 页脚
        if (settings.getFooterHeight().more_than_zero()) {
            XssfFooterWrapper wrapper = new XssfFooterWrapper(sheet.getFooter());
            applyReportHFFooter(elementCase.getFooter(0), wrapper);
        }
    }

    /**
     * 处理浮动Cell
     */
    private void dealWithFloatElement(ElementCase elementCase, XSSFDrawing dp, DynamicUnitList rowHeightLaps, DynamicUnitList columnWidthLaps, XSSFSheet sheet, XSSFWorkbook wb) {
        Iterator floatIt = elementCase.floatIterator();
        while (floatIt.hasNext()) {
            FloatElement fe = (FloatElement) floatIt.next();
            Object ob = fe.getValue();
            // The location gives the anchor cells and offsets of the element, computed from the
            // compacted size lists.
            POIPictureLocation poiPictureLocation = locateFloatElementInExcel(fe, rowHeightLaps, columnWidthLaps, elementCase, ob);

            XSSFClientAnchor anchor = new XSSFClientAnchor(poiPictureLocation.getFirst_cell_x(),
                    poiPictureLocation.getFirst_cell_y(), poiPictureLocation.getSecond_cell_x(), poiPictureLocation.getSecond_cell_y(),
                    poiPictureLocation.getFirst_cell_col(), poiPictureLocation.getFirst_cell_row(), poiPictureLocation.getSecond_cell_col(),
                    poiPictureLocation.getSecond_cell_row());
            // A float without a style is drawn with the default style.
            Style fStyle = fe.getStyle();
            if (fStyle == null) {
                fStyle = Style.DEFAULT_STYLE;
            }
            // Pixel sizes at the export resolution, used for all three kinds of floating element.
            int fwidth = fe.getWidth().toPixI(EXCEL_EXPORT_RESOLUTION),
                    fheight = fe.getHeight().toPixI(EXCEL_EXPORT_RESOLUTION);
            // A formula float is drawn by its result, which then decides between image, chart and
            // text.
            if (ob instanceof Formula) {
                ob = ((Formula) ob).getResult();
            }
            if (ob instanceof Image) {
                // 浮动图片固定大小
                BufferedImage bufferedImage = GraphHelper.createBufferedImageFromImageWithLayout((Image) ob, fwidth, fheight, fStyle);
                dealWithBufferImage(ob, anchor, dp, wb, fStyle, fwidth, fheight, bufferedImage);
            } else if (ob instanceof BaseChartPainter) {
                // The chart is drawn on its background with the border painted last, so the border
                // lies on top; the graphics are disposed before the image is handed on.
                BufferedImage bufferedImage = CoreGraphHelper.createBufferedImage(fwidth, fheight, BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D g = bufferedImage.createGraphics();
                Style.paintBackground(g, fStyle, fwidth, fheight);
                ((BaseChartPainter) ob).paint(g, fwidth, fheight, EXCEL_EXPORT_RESOLUTION, fStyle);
                Style.paintBorder(g, fStyle, fwidth, fheight);
                g.dispose();
                dealWithBufferImage(ob, anchor, dp, wb, fStyle, fwidth, fheight, bufferedImage);

            } else {
                // Any other value is turned into text and placed in a text box.
                dealWithTextBox(ob, dp, anchor, wb, fStyle);
            }
        }
    }

    // 96dpi下每像素9525 EMU
    @Override
    protected int getFloatLeftMax(double columnWidth) {
        // There are 914400 EMU per inch, and 914400 / 96 = 9525 per pixel; a 64-pixel column gives
        // 609600 EMU.
        return (int) (columnWidth * 9525.0);
    }

    @Override
    protected int getFloatTopMax(double rowHeight) {
        return (int) (rowHeight * 9525.0);
    }

    /**
     * 浮动单元格是图片
     */
    private void dealWithBufferImage(Object ob, XSSFClientAnchor anchor, XSSFDrawing dp, XSSFWorkbook wb, Style fStyle, int fwidth, int fheight, BufferedImage bufferedImage) {
        dealWithBufferImage(ob, new XssfClientAnchorWrapper(anchor), new XssfPatriarchWrapper(dp), fStyle, fwidth, fheight, bufferedImage, new XssfWorkbookWrapper(wb));
    }

    /**
     * 浮动单元格是文字
     */
    private void dealWithTextBox(Object ob, XSSFDrawing dp, XSSFClientAnchor anchor, XSSFWorkbook wb, Style fStyle) {
        String value = Utils.objectToString(ob);
        XSSFTextBox textBox = dp.createTextbox(anchor);
        //设置背景颜色
        Color bgcolor = Color.white;
        Background background = fStyle.getBackground();
        if (background != null && background instanceof ColorBackground) {
            bgcolor = ((ColorBackground) background).getColor();
        }
        // The vertical alignment is set on the text body properties of the shape.
        textBox.getCTShape().getTxBody().getBodyPr().setAnchor(changeVertAlignment(fStyle));
        if (bgcolor != null) {
            textBox.setFillColor(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue());
        }

        //设置边框
        Color linecolor = fStyle.getBorderLeftColor();
        textBox.setLineStyleColor(linecolor.getRed(), linecolor.getGreen(), linecolor.getBlue());

        //设置文字属性
        XSSFRichTextString rstring = new XSSFRichTextString(value);
        XSSFFont font = createFont(wb, fStyle.getFRFont());
        // Only the exact Color.BLACK instance matches here; createFont leaves pure black unset, so
        // text boxes get RGB 0,0,1 instead, which looks black but is written as a color.
        if (fStyle.getFRFont().getForeground() == Color.BLACK) {
            font.setColor(new XSSFColor(new Color(Color.BLACK.getRed(), Color.BLACK.getGreen(), Color.BLACK.getBlue() + 1)));
        }
        rstring.applyFont(font);
        textBox.setText(rstring);
    }

    private STTextAnchoringType.Enum changeVertAlignment(Style fStyle) {
        int align = fStyle.getVerticalAlignment();
        // 3: 底端, 1: 顶端, 其余居中
        if (align == 3) {
            return STTextAnchoringType.B;
        } else if (align == 1) {
            return STTextAnchoringType.T;
        } else {
            return STTextAnchoringType.CTR;
        }
    }

    /**
     * 导出公式.
     */
    private Object evalCellFormula(Object o, boolean exportHidedRow, boolean exportHidedColumn, List formulaCells, XSSFCell poiCell, Calculator calculator, List formulaTexts) {
        // Only a ResultFormula marked to stay in the result is kept as an Excel formula; any other
        // formula is replaced by its computed result.
        Formula formula = (Formula) o;
        if (formula.isReserveInResult() && formula instanceof ResultFormula) {
            String formulaText = formula.getContent();
            // When hidden rows or hidden columns are left out, the text goes through
            // calculator.exStatement and its string result is stored instead of the raw text; a
            // null result or an exception stores FORMULA_ERROR.
            boolean needCalculate = !exportHidedRow || !exportHidedColumn;
            formulaText = dealWithSumFormula(formulaText, o, formula, needCalculate);
            // A null text from dealWithSumFormula adds nothing to either list, and the Formula
            // object is still returned.
            if (formulaText != null) {
                // POI's setCellFormula takes the formula without its leading "=".
                if (formulaText.startsWith("=")) {
                    formulaText = formulaText.substring(1);
                }
                // The cell is added first, and each branch below adds exactly one text, keeping
                // the two lists aligned.
                formulaCells.add(poiCell);
                if (needCalculate && StringUtils.isNotBlank(formulaText)) {
                    try {
                        String result = calculator.exStatement(null, formulaText);
                        formulaTexts.add(result == null ? FORMULA_ERROR : result);
                    } catch (Exception e) {
                        formulaTexts.add(FORMULA_ERROR);
                    }
                } else {
                    formulaTexts.add(formulaText);
                }
            }
        } else {
            o = formula.getResult();
        }
        return o;
    }

    /**
     * 导出字符串.
     */
    private void evalStringCellValue(Object o, Format format, XSSFCell poiCell, Calculator calculator, List formulaCells, boolean exportHidedRow, boolean exportHidedColumn, List formulaTexts) {
        // The value is formatted to text first; anything starting with "=" then becomes a formula,
        // so "=SUM(A1:A3)" is queued as "SUM(A1:A3)".
        String value4Output = Style.valueToText(o, format);
        if (value4Output != null) {
            if (value4Output.startsWith("=")) {
                String formulaText = value4Output.substring(1);
                formulaCells.add(poiCell);
                if (!exportHidedRow || !exportHidedColumn) { //需要计算
                    // A blank text, such as a value of just "=", skips the calculator and is
                    // queued unchanged.
                    if (StringUtils.isNotBlank(formulaText)) {
                        try {
                            String result = calculator.exStatement(null, formulaText);
                            formulaText = result == null ? FORMULA_ERROR : result;
                        } catch (Exception e) {
                            formulaText = FORMULA_ERROR;
                        }
                    }
                    formulaTexts.add(formulaText);
                } else {
                    formulaTexts.add(formulaText);
                }
            } else if (value4Output.length() > 0) {
                value4Output = replaceNewLineChar(value4Output);
                // With a number format, the formatted text is parsed back; "12.5" becomes a
                // numeric cell, while "1,234" makes Double.parseDouble throw and is written as a
                // string.
                if (format instanceof NumberFormat) {
                    try {
                        double d = Double.parseDouble(value4Output);
                        poiCell.setCellValue(d);
                        poiCell.setCellType(Cell.CELL_TYPE_NUMERIC);
                    }
                    catch (NumberFormatException e) {
                        poiCell.setCellType(Cell.CELL_TYPE_STRING);
                        poiCell.setCellValue(value4Output);
                    }

                } else {
                    poiCell.setCellType(Cell.CELL_TYPE_STRING);
                    poiCell.setCellValue(value4Output);
                }
            }
        }
    }

    private void dealWithValue(
            CellElement ce,
            List formulaCells,
            XSSFCell poiCell,
            ExcelExportAttr excelExportAttr,
            Calculator calculator,
            List formulaTexts,
            CellGUIAttr cellGUIAttr,
            XSSFWorkbook wb,
            DynamicUnitList rowHeightLaps,
            DynamicUnitList columnWidthLaps,
            int nowCol,
            int nowRow,
            int nowColSpan,
            int nowRowSpan,
            XSSFDrawing dp) {
        // Value first, then the style: setPOICellStyle runs last so it can replace the style
        // chosen while the value was set.
        Style style = ce.getStyle();
        boolean exportHidedRow = excelExportAttr.isExportHidedRow();
        boolean exportHidedColumn = excelExportAttr.isExportHidedColumn();
        Object o = evalCellValue(ce, exportHidedRow, exportHidedColumn, formulaCells, new XssfCellWrapper(poiCell), calculator, style, formulaTexts, cellGUIAttr, rowHeightLaps, columnWidthLaps, nowCol, nowRow, nowColSpan, nowRowSpan, new XssfWorkbookWrapper(wb));
        XSSFCellStyle xssfCellStyle = setPOICellValue(style, o, wb, poiCell, nowRow, nowCol, nowRowSpan, nowColSpan, dp, rowHeightLaps, columnWidthLaps, calculator, formulaCells, exportHidedRow, exportHidedColumn, formulaTexts);
        setPOICellStyle(poiCell, style, cellGUIAttr, o, xssfCellStyle, wb);
    }

    @Override
    protected Object evalFormulaValue(Object o, boolean exportHidedRow, boolean exportHidedColumn, List formulaCells, POICellAction poiCell, Calculator calculator, List formulaTexts) {
        // The wrapper is unwrapped to the XSSF cell it holds.
        return evalCellFormula(o, exportHidedRow, exportHidedColumn, formulaCells, (XSSFCell) poiCell.getCell(), calculator, formulaTexts);
    }

    /**
     * 给单元格设置样式
     */
    protected void setPOICellStyle(XSSFCell poiCell, Style style, CellGUIAttr cellGUIAttr, Object o, XSSFCellStyle cellStyle, XSSFWorkbook wb) {
        // A string cell starting with "--" gets the same style with a text format.
        if (poiCell.getCellType() == Cell.CELL_TYPE_STRING && poiCell.getStringCellValue().startsWith("--")) {
            style = style.deriveFormat(TextFormat.getInstance());
            cellStyle = createXSSFCellStyle(wb, style);
        }
        // When the background is not printed, a copy of the style without background is used for
        // every kind of value.
        if (!cellGUIAttr.isPrintBackground()) {
            // 有背景但是不打印背景
            XSSFCellStyle xssfCellStyle = createXSSFCellStyle(wb, style.deriveBackground(null));
            poiCell.setCellStyle(xssfCellStyle);
        } else {
            // Dates and formulas are skipped because setPOICellValue and dealDateFormula have
            // already given them their own style.
            if (!(o instanceof java.util.Date)) { // date自己要处理,因为还有一些格式要处理
                if (!(o instanceof Formula)) { // 公式也要自己处理
                    poiCell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * evalCellFormula返回值设置poiCell
     *
     * @return 单元格的样式
     */
    protected XSSFCellStyle setPOICellValue(Style style, Object o, XSSFWorkbook wb, XSSFCell poiCell, int nowRow, int nowCol, int nowRowSpan, int nowColSpan, XSSFDrawing dp, DynamicUnitList rowHeightLaps, DynamicUnitList columnWidthLaps, Calculator calculator, List formulaCells, boolean exportHidedRow, boolean exportHidedColumn, List formulas) {
        Format format = style.getFormat();
        // cell的style
        XSSFCellStyle cellStyle = createXSSFCellStyle(wb, style);
        // checkNumberFormat runs before the type checks, so its result decides which branch is
        // taken.
        o = checkNumberFormat(format, o);
        if (o instanceof Formula) {
            dealDateFormula(poiCell, o, wb, cellStyle, style);
        } else if (o instanceof Number) {
            poiCell.setCellType(Cell.CELL_TYPE_NUMERIC);
            poiCell.setCellValue(((Number) o).doubleValue());
        } else if (o instanceof Boolean) {
            poiCell.setCellType(Cell.CELL_TYPE_BOOLEAN);
            poiCell.setCellValue(((Boolean) o).booleanValue());
        } else if (o instanceof Painter || o instanceof Image) {
            // picture的位置是从0开始,所以row不用-1
            scalePic(nowCol, nowRow, nowColSpan, nowRowSpan, o, columnWidthLaps, rowHeightLaps, style, dp, wb);
        } else if (o instanceof XSSFRichTextString) {
            // 带章节父子关系的
            poiCell.setCellType(Cell.CELL_TYPE_STRING);
            poiCell.setCellValue((XSSFRichTextString) o);
        } else if (o instanceof Date) {
            // A date without a format uses DATEFORMAT2.
            poiCell.setCellStyle(createXSSFCellStyle(wb, style.deriveFormat(style.getFormat() == null ? DateUtils.DATEFORMAT2 : style.getFormat())));
            poiCell.setCellValue((Date) o);
        } else {
            // Any other value, including plain strings, is written as text, a number or a queued
            // formula by evalStringCellValue.
            evalStringCellValue(o, format, poiCell, calculator, formulaCells, exportHidedRow, exportHidedColumn, formulas);
        }
        return cellStyle;
    }

    /**
     * 图片缩放
     *
     * @param col   单元格左上角列
     * @param row   单元格左上角行
     * @param o     图片对象
     */
    private void scalePic(int col, int row, int colSpan, int rowSpan, Object o, DynamicUnitList columnWidthLaps, DynamicUnitList rowHeightLaps, Style style, XSSFDrawing dp, XSSFWorkbook wb) {

        // Zero offsets make the picture start at the top-left of the first cell and end at the
        // top-left of the cell just past the span, so it covers exactly the merged area.
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, (short) col, row, (short) (col + colSpan), row
                + rowSpan); // 图片
        // 插入图片
        if (o != null) {
            anchor.setAnchorType(ClientAnchor.MOVE_AND_RESIZE);

            double width = columnWidthLaps.getRangeValue(col, col + colSpan).toPixI(EXCEL_EXPORT_RESOLUTION);
            double height = rowHeightLaps.getRangeValue(row, row + rowSpan).toPixI(EXCEL_EXPORT_RESOLUTION);
            double zoom = 1;
            // For images with layout code 2, zoom is the smaller of the two image-to-area ratios:
            // a 50 by 50 image in a 100 by 100 area gives 0.5, so the buffer is 50 by 50 and the
            // picture is later resized by 2.0.
            if (o instanceof Image && style.getImageLayout() == 2) {
                Image image = (Image) o;
                double widthZoom = image.getWidth(null) / width;
                double heightZoom = image.getHeight(null) / height;
                zoom = Math.min(widthZoom, heightZoom);
            }
            width = (int) (width * zoom);
            height = (int) (height * zoom);
            // One extra pixel in each direction.
            BufferedImage p4i = CoreGraphHelper.createBufferedImage((int) width + 1, (int) height + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = p4i.createGraphics();
            // Content is drawn inside the left and top borders, and the drawing area shrinks by
            // the same widths.
            g.translate(style.getBorderLeftWidth(), style.getBorderTopWidth());
            Style.paintContent(g, o, style, (int) (width - style.getBorderLeftWidth()), (int) (height - style.getBorderTopWidth()), EXCEL_EXPORT_RESOLUTION);
            p4i.flush();
            g.dispose();

            try {
                // loadPicture adds the image to the workbook; an IOException is only logged and
                // the cell is left without a picture.
                XSSFPicture picture = dp.createPicture(anchor,
                        loadPicture(p4i, new XssfWorkbookWrapper(wb))); // 导出图片ok
                if (zoom != 1) {// 比例调一下
                    // The resize factor 1 / zoom is truncated to two decimals before use.
                    picture.resize(((int) (1 / zoom * 100)) / 100d);
                }
            }
            catch (IOException e) {
                FRContext.getLogger().error(e.getMessage());
            }
        }
    }

    /**
     * 处理以日期为返回值的公式.
     */
    private void dealDateFormula(XSSFCell poiCell, Object o, XSSFWorkbook wb, XSSFCellStyle cellStyle, Style style) {
        poiCell.setCellType(Cell.CELL_TYPE_FORMULA);
        String textForm = ((Formula) o).getContent();
        // Only "=now()" and "=today()", in any letter case, become real Excel formulas with
        // date-time and date formats; any other formula only receives cellStyle here.
        if (textForm.equalsIgnoreCase("=now()")) {
            poiCell.setCellFormula("now()");
            poiCell.setCellStyle(createXSSFCellStyle(wb, style.deriveFormat(DateUtils.DATETIMEFORMAT2)));
        } else if (textForm.equalsIgnoreCase("=today()")) {
            poiCell.setCellFormula("today()");
            poiCell.setCellStyle(createXSSFCellStyle(wb, style.deriveFormat(DateUtils.DATEFORMAT2)));
        } else {
            poiCell.setCellStyle(cellStyle);
        }
    }

    /**
     * 创建CellStyle
     */
    protected XSSFCellStyle createXSSFCellStyle(Workbook wb, Style fs) {
        // Every null style maps to one shared default style per workbook.
        if (fs == null) {
            if (defaultXSSFCellStyle == null) {
                defaultXSSFCellStyle = (XSSFCellStyle) wb.createCellStyle();
                executeXSSFCellStyle(wb, defaultXSSFCellStyle, Style.DEFAULT_STYLE);
            }
            return defaultXSSFCellStyle;
        }
        // The font size is adjusted before the cache lookup, so the cache is keyed by the adjusted
        // style.
        fs = adjustProperFontSize(fs);
        XSSFCellStyle cellStyle = (XSSFCellStyle) hssfCellStyleHash.get(fs);
        if (cellStyle == null) {
            cellStyle = (XSSFCellStyle) wb.createCellStyle();
            executeXSSFCellStyle(wb, cellStyle, fs);
            hssfCellStyleHash.put(fs, cellStyle);
        }
        // paddingLeft的调整. 4: 右对齐
        if (fs.getHorizontalAlignment() == 4) {
            cellStyle.setIndention((short) (fs.getPaddingRight() <= 2 ? 0
                    : fs.getPaddingRight() / 27));
        } else {
            cellStyle.setIndention((short) (fs.getPaddingLeft() <= 2 ? 0
                    : fs.getPaddingLeft() / 27));
        }
        return cellStyle;
    }

    /**
     * executeXSSFCellStyle
     */
    private void executeXSSFCellStyle(Workbook wb, XSSFCellStyle cellStyle, Style fs) {
        // The shared base settings are applied first, then the border colors as full XSSF colors.
        executeCellStyle(new XssfWorkbookWrapper(wb), new XssfCellStyleWrapper(cellStyle), fs);
        cellStyle.setBorderColor(XSSFCellBorder.BorderSide.TOP, new XSSFColor(fs.getBorderTopColor()));
        cellStyle.setBorderColor(XSSFCellBorder.BorderSide.LEFT, new XSSFColor(fs.getBorderLeftColor()));
        cellStyle.setBorderColor(XSSFCellBorder.BorderSide.BOTTOM, new XSSFColor(fs.getBorderBottomColor()));
        cellStyle.setBorderColor(XSSFCellBorder.BorderSide.RIGHT, new XSSFColor(fs.getBorderRightColor()));
        Background background = fs.getBackground();
        if (background != null) {
            if (background instanceof ColorBackground) {
                ColorBackground cl = (ColorBackground) background;
                // A color background without a color is filled white; a solid fill sets foreground
                // and background to the same color.
                if (cl.getColor() == null) {
                    cl = ColorBackground.getInstance(Color.WHITE);
                }
                cellStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
                cellStyle.setFillForegroundColor(new XSSFColor(cl.getColor()));
                cellStyle.setFillBackgroundColor(new XSSFColor(cl.getColor()));
            } else if (background instanceof PatternBackground) {
                PatternBackground cl = (PatternBackground) background;
                // Every pattern background is written as a diamond fill with its two colors,
                // whatever its own pattern.
                cellStyle.setFillPattern(XSSFCellStyle.DIAMONDS);
                cellStyle.setFillBackgroundColor(new XSSFColor(cl.getBackground()));
                cellStyle.setFillForegroundColor(new XSSFColor(cl.getForeground()));
            }
        }
    }

    @Override
    protected short getRotation(Style style) {
        // Rotations beyond ±90 become 0, and a negative angle maps to 90 minus it, so -45 becomes
        // 135 and 45 stays 45, matching XSSF, where 91 to 180 means 1 to 90 degrees downwards.
        int rotation = style.getRotation();
        if (rotation > 90 || rotation < -90) {
            rotation = 0;
        }
        if (rotation < 0) {
            rotation = 90 - rotation;
        }
        return (short) rotation;
    }

    @Override
    protected POIFontAction createFont(POIWorkbookAction workbookAction, Font cFont) {
        // Wraps the XSSF font so base-class code can use it.
        return new XssfFontWrapper(createFont((Workbook) workbookAction.getWorkbook(), cFont));
    }

    /**
     * 创建Font
     */
    protected XSSFFont createFont(Workbook wb, Font cFont) {
        // A null font gives null.
        if (cFont == null) {
            return null;
        }
        // The basic font is built from the adapted Java font before the color and other settings
        // are added.
        XSSFFont font = createSimpleXSSFFont(wb, new JavaFontAdapter(cFont), cFont.getName());
        if (cFont instanceof FRFont) {
            FRFont frFont = (FRFont) cFont;
            // frFont的前景色
            Color textColor = frFont.getForeground();
            // Black is left to the default font color. POI swaps black and white in an RGB color,
            // not in an ARGB one, so the color is given as ARGB.
            if (!Color.BLACK.equals(textColor)) {
                font.setColor(new XSSFColor(new byte[]{(byte) textColor.getAlpha(), (byte) textColor.getRed(), (byte) textColor.getGreen(), (byte) textColor.getBlue()}));
            }
            // The remaining attributes of the report font are applied through the wrapper.
            createComplexFont4FR(frFont, new XssfFontWrapper(font));
        }
        return font;
    }

    private XSSFDataFormat getXSSFDataFormat(XSSFWorkbook wb) {
        // Returns the stored format when set, otherwise asks the workbook for its data format
        // table.
        return format == null ? wb.createDataFormat() : format;
    }

    @Override
    protected short getFormat(POIWorkbookAction workbookAction, String pattern) {
        // POI returns the index of the pattern, registering it in the workbook when it is new.
        return getXSSFDataFormat((XSSFWorkbook) workbookAction.getWorkbook()).getFormat(pattern);
    }

    @Override
    protected POIRichStringAction<XSSFRichTextString> initRichString(String content) {
        return new XssfRichStringWrapper(new XSSFRichTextString(content));
    }

    /**
     * 创建简单Font
     */
    private XSSFFont createSimpleXSSFFont(Workbook wb, FontAdapter cFont, String fontName) {
        // The base method fills an empty XSSF font wrapper, and the XSSF font is taken back out of
        // it.
        return (XSSFFont) createSimpleFont(new XssfWorkbookWrapper(wb), cFont, new XssfFontWrapper(), fontName).getFont();
    }
}
