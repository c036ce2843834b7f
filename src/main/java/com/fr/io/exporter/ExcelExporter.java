/*
 * Writes a ResultWorkBook to an Excel stream. The public export calls check for a null workbook,
 * cut the workbook down to the chosen report indexes and record the function use. They then pick
 * the streaming Excel 2007 exporter when the POI jar is present and 2003 is not forced; otherwise
 * they build an HSSF workbook here. On the 2003 path, innerExportReports splits each report into
 * tiles of at most MAX_COLS by MAX_ROWS, and each tile becomes a sheet. For each sheet the code
 * applies page settings, then hidden rows and columns and the freeze pane, then the cell values
 * and styles, and finally the float elements. Cells that hold formulas are gathered into two
 * parallel lists and given their formulas only after all sheets exist. The style, font and palette
 * caches are instance state that every sheet of one export shares, and they are reset at the start
 * of each 2003 export.
 */
package com.fr.io.exporter;

import com.fr.base.CustomConfigManager;
import com.fr.base.DynamicUnitList;
import com.fr.base.ExcelUtils;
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
import com.fr.io.exporter.excel.stream.StreamExcel2007Exporter;
import com.fr.io.exporter.poi.wrapper.HssfCellStyleWrapper;
import com.fr.io.exporter.poi.wrapper.HssfCellWrapper;
import com.fr.io.exporter.poi.wrapper.HssfClientAnchorWrapper;
import com.fr.io.exporter.poi.wrapper.HssfFontWrapper;
import com.fr.io.exporter.poi.wrapper.HssfFooterWrapper;
import com.fr.io.exporter.poi.wrapper.HssfHeaderWrapper;
import com.fr.io.exporter.poi.wrapper.HssfPatriarchWrapper;
import com.fr.io.exporter.poi.wrapper.HssfPrintSetupWrapper1;
import com.fr.io.exporter.poi.wrapper.HssfRichStringWrapper;
import com.fr.io.exporter.poi.wrapper.HssfSheetWrapper;
import com.fr.io.exporter.poi.wrapper.HssfWorkbookWrapper;
import com.fr.io.exporter.poi.wrapper.POICellAction;
import com.fr.io.exporter.poi.wrapper.POIFontAction;
import com.fr.io.exporter.poi.wrapper.POIRichStringAction;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.io.exporter.poi.wrapper.PaperSettingWrapper;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.performance.PerformanceManager;
import com.fr.performance.status.ReportStatus;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.painter.shape.LineShapePainter;
import com.fr.report.cell.painter.shape.OvalShapePainter;
import com.fr.report.cell.painter.shape.ShapePainter;
import com.fr.report.core.ReportUtils;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.ExportConstants;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.third.org.apache.poi.hssf.usermodel.EscherGraphics;
import com.fr.third.org.apache.poi.hssf.usermodel.EscherGraphics2d;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCell;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCellStyle;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFComment;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFDataFormat;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFFont;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPalette;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPatriarch;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFRichTextString;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFRow;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFTextbox;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import com.fr.third.org.apache.poi.hssf.util.HSSFColor;
import com.fr.third.org.apache.poi.hssf.util.Region;
import com.fr.web.core.ReportRepositoryDeal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class creates a excel exporter.
 */
public class ExcelExporter extends AbstractExcelExporter<Boolean> {
    /**
     * Highest custom palette slot used so far in this export. getNearestColor raises it before it
     * writes a new colour, and exportFor2003 resets it to COLOR_INDEX.
     */
    private short colorIndex = COLOR_INDEX;
    /**
     * Built on first use by createHSSFCellStyle for cells whose Style is null, then shared by all
     * such cells; cleared at the start of each 2003 export.
     */
    private HSSFCellStyle defaultHSSFCellStyle = null;
    /**
     * Cleared at the start of each export; getHSSFDataFormat returns it when set and otherwise
     * asks the workbook for a data format.
     */
    private HSSFDataFormat format = null;
    /**
     * getRotation replaces any angle beyond plus or minus this value with 0.
     */
    private static int V_ROTATION = 90;// 选定旋转角度为正负90
    /**
     * Width limit for the comment box that createHSSFCell anchors for a PosTile; columns are added
     * until their summed getLen values exceed EX_WIDTH * 38100.
     */
    private static int EX_WIDTH = 80;
    /**
     * Height limit for the same comment box, checked the same way against the summed row heights.
     */
    private static int EX_HEIGHT = 120;
    /**
     * When false and the POI jar is found, checkExcelExportVersion sends the export down the 2007
     * path.
     */
    protected boolean isExcel2003 = false;
    private static HSSFWorkbook hssfWorkbook;

    /**
     * the constructor of ExcelExporter.
     */
    public ExcelExporter() {
        // No paper settings are given, so dealWithPageSetting builds PaperSettingWrapper from a
        // null list.
        this(null);
    }

    /**
     * the constructor of ExcelExporter.
     *
     * @param paperSettings 纸张设置
     */
    public ExcelExporter(List paperSettings) {

        // Read by dealWithPageSetting, which passes it to PaperSettingWrapper together with the
        // sheet index.
        this.paperSettingList = paperSettings;
    }

    public boolean isExcel2003() {
        return isExcel2003;
    }

    /**
     * The Boolean is unboxed into the field, so passing null throws a NullPointerException.
     */
    @Override
    public void setVersion(Boolean isExcel2003) {
        this.isExcel2003 = isExcel2003;
    }

    /**
     * Page export: the reportlet and repository arguments are ignored, and only the chosen report
     * indexes are written, with isPageExport set to true.
     */
    @Override
    public void export(OutputStream out, ResultWorkBook workbook, PageSetProvider reportlet, ReportRepositoryDeal deal, int[] rptIndexArray) throws Exception {

        export(out, workbook, true, rptIndexArray);
    }

    /**
     * Exports every report with isPageExport false, because the index array passed on is null.
     */
    @Override
    public void export(OutputStream out, ResultWorkBook book) throws Exception {
        export(out, book, false);

    }

    /**
     * 用于获得 Excel 2007 格式的导出器
     */
    protected AppExporter getExporterFor2007(List<PaperSettingProvider> paperSettingList) throws ClassNotFoundException {
        // Subclasses can override this to supply a different 2007 exporter; exportFor2007 calls it
        // with the paper settings read from the workbook.
        return new StreamExcel2007Exporter(paperSettingList);
    }

    /**
     * A null index array means removeUselessSheet keeps every report.
     */
    public void export(OutputStream out, ResultWorkBook workbook, boolean isPageExport) throws Exception {
        export(out, workbook, isPageExport, null);
    }

    /**
     * Main entry. The order is: reject a null workbook, trim the reports, record the function,
     * then export in one of the two formats while the session status shows the format.
     */
    public void export(OutputStream out, ResultWorkBook workbook, boolean isPageExport, int[] rptIndexArray) throws Exception {
        if (workbook == null) { // 如果导出内容为空, 则抛出异常
            throw new Exception("Report can not be null!");
        }
        // The original workbook is passed both as the source and as the default result, so nothing
        // is cloned when no trimming is needed.
        ResultWorkBook exportWorkbook = removeUselessSheet(workbook, rptIndexArray, workbook);
        // Usage is recorded only when a function processor is registered with ExtraClassManager.
        FunctionProcessor pro = ExtraClassManager.getInstance().getFunctionProcessor();
        if (pro != null) {
        	pro.recordFunction(ReportFunctionProcessor.EXCEL_EXPORT);
        }
        try {
            if (checkExcelExportVersion()) { // 有 POI 包且未指定 2003 时使用 Excel 2007 导出
                PerformanceManager.getRuntimeMonitor().setCurrentSessionStatus(ReportStatus.EXPORT_EXCEL_2007);
                exportFor2007(out, exportWorkbook);
            } else {
                PerformanceManager.getRuntimeMonitor().setCurrentSessionStatus(ReportStatus.EXPORT_EXCEL_2003);
                exportFor2003(out, exportWorkbook, isPageExport);
            }
        } finally {
            // Runs in finally, so the session status goes back to COMPLETE even when either export
            // path throws.
            PerformanceManager.getRuntimeMonitor().setCurrentSessionStatus(ReportStatus.COMPLETE);
        }

    }

    /**
     * Returns a clone that keeps only the reports whose positions are listed in index. Nothing is
     * done when the array has no entries or lists at least as many entries as there are reports.
     * Removal runs from the last report down, so removing one never shifts the positions still to
     * be checked. For example, with four reports and index {0, 2}, report 3 is removed and then
     * report 1, which leaves the original reports 0 and 2. If cloning or removal throws, the
     * message is logged at info level and exportWorkbook is returned as it stands.
     */
    private ResultWorkBook removeUselessSheet(ResultWorkBook workbook, int[] index, ResultWorkBook exportWorkbook) {
        int exportLength = ArrayUtils.getLength(index);
        if (exportLength <= 0) {//直接导出
            return exportWorkbook;
        }

        if (workbook.getReportCount() > exportLength) {

            try {
                exportWorkbook = (ResultWorkBook) workbook.clone();
                for (int i = workbook.getReportCount() - 1; i >= 0; i--) {
                    if (!ArrayUtils.contains(index, i)) {
                        exportWorkbook.removeReport(i);
                    }
                }
            } catch (Exception e) {
                FRContext.getLogger().info(e.getMessage());
            }

        }
        return exportWorkbook;

    }

    /**
     * 用于导出 Excel 2007 格式的文件
     *
     * @param out      输出流
     * @param workbook ResultWorkBook
     * @throws Exception 如果出错
     */
    protected void exportFor2007(OutputStream out, ResultWorkBook workbook) throws Exception {
        // Paper settings come from the workbook itself here, not from the list given to the
        // constructor.
        List<PaperSettingProvider> pageSetList = ReportUtils.getPaperSettingListFromWorkBook(workbook);
        AppExporter exporter = getExporterFor2007(pageSetList);

        exporter.export(out, workbook);
    }

    /**
     * 用于导出 Excel 2003 格式的文件
     *
     * @param out          输出流
     * @param workbook     ResultWorkBook
     * @param isPageExoprt 是否分页导出
     * @throws Exception 如果出错
     */
    protected void exportFor2003(OutputStream out, ResultWorkBook workbook, boolean isPageExoprt) throws Exception {
        // Passed to exportBook, which collects the images in it.
        ArrayList imageList = new ArrayList();
        // Cached styles, fonts and palette slots belong to the previous HSSFWorkbook, so every
        // cache is reset before a new workbook is built.
        defaultHSSFCellStyle = null;
        hssfFontHash.clear();
        hssfCellStyleHash.clear();
        format = null;
        colorIndex = COLOR_INDEX;
        HSSFWorkbook excel = new HSSFWorkbook();
        final HssfWorkbookWrapper wrapperExcel = new HssfWorkbookWrapper(excel);
        // The default font is set before any content so that later cell fonts are created in a
        // workbook that already has it.
        setDefaultFont(wrapperExcel);
        // cellList and formulaList are filled in step: each time a cell is added to cellList,
        // exactly one formula string or FORMULA_ERROR is added to formulaList, so index i in one
        // list matches index i in the other.
        List cellList = new ArrayList();
        List formulaList = new ArrayList();
        exportBook(workbook, wrapperExcel, cellList, formulaList, imageList, isPageExoprt);
        // Formulas are set only after exportBook has written every sheet and every cell.
        dealWithFormula(cellList, formulaList);
        // 读取密码
        String password = getPassword(workbook);
        // The password is set after all content is written and before the workbook is
        // serialised; this POI guards the workbook against changes with it.
        if (StringUtils.isNotBlank(password)) {
            excel.writeProtectWorkbook(password, "");
        }
        // Failures while writing the workbook are passed on to the caller; out is flushed only after a successful write.
        excel.write(out);
        out.flush();
    }

    /**
     * Pairs each collected cell with the formula string at the same position. The loop length
     * comes from cellList, so the two lists must have the same size.
     */
    private void dealWithFormula(List cellList, List formulaList) {
        for (int i = 0, count = cellList.size(); i < count; i++) {
            HSSFCell cell = (HSSFCell) cellList.get(i);
            String formula = (String) formulaList.get(i);
            dealWithFormula(new HssfCellWrapper(cell), formula);
        }
    }

    /**
     * check out the excel's export version.
     *
     * @return Boolean.
     */
    protected boolean checkExcelExportVersion() {
        // True selects the 2007 path. This needs both the POI jar and the 2003 flag left unset.
        return ExcelUtils.checkPOIJarExist() && !isExcel2003;
    }

    /**
     * Splits one report into sheets of at most MAX_COLS columns by MAX_ROWS rows. Column blocks
     * form the outer loop and row blocks the inner loop, so sheet numbering runs down first and
     * then across. For example, a report with 2 * MAX_ROWS + 1 rows that fits within MAX_COLS
     * gives three sheets: the report name, then name_2 and name_3. A failure in one tile is
     * logged, and the tiles that follow are still exported.
     */
    @Override
    protected void innerExportReports(ResultECReport report,
                                      final ResultWorkBook resultWorkBook,
                                      final POIWorkbookAction poiWorkbookAction,
                                      final List cellArrayList,
                                      final List<String> formulaArrayList,
                                      final List<Report> reportsWithDup,
                                      final int rptIndex) {
        Point p = new Point(0, 0);
        int columnCount = report.getColumnCount();
        int rowCount = report.getRowCount();

        // pageIdx is not reset between column blocks, so every sheet name taken from this report
        // stays unique.
        int pageIdx = 1;
        while (p.x < columnCount) {
            p.y = 0;
            while (p.y < rowCount) {
                try {
                    innerExportReport(
                            new ExcelExporterReport(report, p.x, p.y,
                                    Math.min(columnCount - p.x, ExportConstants.MAX_COLS), Math.min(rowCount - p.y, ExportConstants.MAX_ROWS)),
                            resultWorkBook.getReportExportAttr(),
                            resultWorkBook.getReportName(rptIndex) + (pageIdx == 1 ? "" : ("_" + pageIdx)),
                            (HSSFWorkbook) poiWorkbookAction.getWorkbook(),
                            cellArrayList,
                            formulaArrayList,
                            rptIndex);
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage());
                }
                // Each tile starts at a multiple of MAX_ROWS, and the last tile is cut short by
                // the Math.min in the ExcelExporterReport constructor.
                p.y += ExportConstants.MAX_ROWS;
                pageIdx++;
            }
            p.x += ExportConstants.MAX_COLS;
        }
    }

    /**
     * wide-report-excel-exporter.
     *
     * @param report        the report
     * @param reportExpAttr the report export attribute
     * @param sheetName     the sheet name
     * @param excel         the excel
     * @param cellList      the cell list
     * @param formulaList   the formula list
     * @param sheetIndex    the sheet index
     * @throws Exception the exception
     */
    protected void innerExportReport(Report report,
                                     ReportExportAttr reportExpAttr,
                                     String sheetName,
                                     HSSFWorkbook excel,
                                     final List cellList,
                                     final List<String> formulaList,
                                     final int sheetIndex) throws Exception {
        // A report with no export attribute gets default ExcelExportAttr values, for example no
        // protect word.
        ExcelExportAttr excelExpAttr = reportExpAttr == null ? new ExcelExportAttr() : reportExpAttr.getExcelExportAttr();
        HSSFSheet sheet = excel.createSheet();

        //保护设置
        if (StringUtils.isNotEmpty(excelExpAttr.getProtectedWord())) {
            // The sheet is protected with the report's protect word only when that word is
            // non-empty.
            sheet.protectSheet(excelExpAttr.getProtectedWord());
        }

        // The name is set after createSheet, so it applies to the sheet just added.
        setSheetName(new HssfWorkbookWrapper(excel), sheetName);
        iterateReport((ElementCase) report, sheet, excel, cellList, formulaList, excelExpAttr, sheetIndex);
    }

    /**
     * Hook that subclasses can override to change how page settings are applied; by default it
     * calls dealWithPageSetting.
     */
    protected void dealECReportAndBlockPageSetting(ElementCase report, HSSFSheet sheet, int sheetIndex) {
        dealWithPageSetting((Report) report, sheet, sheetIndex);
    }

    /**
     * Steps run in a fixed order. Page setup comes first; then dealHiddenAndFrozen removes hidden
     * rows and columns from rh and cw, which changes their indexes. Cells are written only after
     * that, using the shifted indexes. Float elements come last, because they are placed against
     * the same shifted width and height lists.
     */
    private void iterateReport(ElementCase report, HSSFSheet sheet, HSSFWorkbook excel, final List cellList, final List formulaList, ExcelExportAttr excelExpAttr, int sheetIndex) throws Exception {
        dealECReportAndBlockPageSetting(report, sheet, sheetIndex);
        // Width, in characters, for columns that dealLastIndex never sets.
        sheet.setDefaultColumnWidth((short) 9);
        Iterator cellIterator = report.cellIterator();
        DynamicUnitList rh = ReportHelper.getRowHeightList(report);
        DynamicUnitList cw = ReportHelper.getColumnWidthList(report);
        IntList hidedRows = new IntList();
        IntList hidedColumns = new IntList();

        boolean rowHided = excelExpAttr.isExportHidedRow();
        boolean columnHided = excelExpAttr.isExportHidedColumn();
        dealHiddenAndFrozen(rowHided, columnHided, rh, cw, hidedRows, hidedColumns, report, sheet);

        // Last column and last row whose width and height have been applied so far. -1 means none
        // yet. dealLastIndex updates both values, and they are then passed to
        // dealWithFloatElement.
        int[] index = {-1, -1};
        HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
        HSSFPatriarch pinPatriarch = null;
        //If posTIle exists, createDrawingPatriarch for posTile.
        if (columnRowPostileMaps != null && columnRowPostileMaps[sheetIndex] != null) {
            pinPatriarch = sheet.createDrawingPatriarch();
        }
        // One calculator is shared by every cell of the sheet; setAttr4ECReportSIL gives it the
        // hidden row and column lists before any formula is worked out.
        Calculator calculator = Calculator.createCalculator();
        setAttr4ECReportSIL(calculator, hidedRows, hidedColumns, report);
        iterateCell(cellIterator, cellList, formulaList, hidedRows, hidedColumns, report, sheet, excel, index, columnHided, rowHided, rh, cw, pinPatriarch, patriarch, excelExpAttr, sheetIndex, calculator);
        dealWithFloatElement(report, patriarch, rh, cw, index[0], index[1], sheet, excel);
    }

    /**
     * Writes every cell element into the sheet. Row and column positions are first moved past the
     * hidden rows and columns that were removed. Elements whose spans collapse to nothing, or
     * which print neither content nor background, are skipped, so no Excel cell is created for
     * them. Every position inside a span gets its own HSSFCell. Only the top-left one receives the
     * value; the others get only the style, so that borders and fills cover the whole merged area.
     */
    private void iterateCell(Iterator cellIterator, final List cellList, final List formulaList, IntList hidedRows, IntList hidedColumns, ElementCase report, HSSFSheet sheet, HSSFWorkbook excel, int[] index, boolean columnHided, boolean rowHided, DynamicUnitList rh, DynamicUnitList cw, HSSFPatriarch pinPatriarch, HSSFPatriarch patriarch, ExcelExportAttr excelExpAttr, int sheetIndex, Calculator calculator) {
        int rowIndex, columnIndex, columnSpan;
        HSSFRow row = null;
        for (long counter = 0; cellIterator.hasNext(); counter++) {
            // The mask 0x3FF makes this memory check run on cells 0, 1024, 2048 and so on, so a
            // long report can be stopped when memory runs short.
            if ((counter & 0x3FF) == 0) {
        		MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
            }
            CellElement cellElement = (CellElement) cellIterator.next();
            columnIndex = cellElement.getColumn();
            rowIndex = cellElement.getRow();
            columnSpan = cellElement.getColumnSpan();
            //处理隐藏时的行
            int[] rrs = dealWithHiddenCR(rowIndex, cellElement.getRowSpan(), hidedRows);
            rowIndex = rrs[0];
            int r_span = rrs[1];
            //处理隐藏时的列
            int[] rws = dealWithHiddenCR(columnIndex, columnSpan, hidedColumns);
            columnIndex = rws[0];
            int w_span = rws[1];

            if (r_span <= 0 || w_span <= 0) {//隐藏时不需要导出的单元格
                continue;
            }
            int lastColumn = columnIndex + w_span - 1;
            int lastRow = rowIndex + r_span - 1;

            // Must run before createHSSFCell, because that method fetches the row with getRow and
            // does not create it; this call creates every row up to lastRow.
            dealLastIndex(index, lastColumn, lastRow, columnHided, rowHided, rh, cw, sheet);
            // Page breaks are set from the shifted start and end positions, so they match the
            // sheet as written.
            setColumnRowBreak(cellElement, new HssfSheetWrapper(sheet), columnIndex, rowIndex, lastColumn, lastRow);

            CellGUIAttr guiAttr = cellElement.getCellGUIAttr();
            // A cell without GUI attributes is treated as printing both content and background.
            if (guiAttr == null) {
                guiAttr = CellGUIAttr.DEFAULT_CELLGUIATTR;
            }

            if (!guiAttr.isPrintContent() && !guiAttr.isPrintBackground()) {//即不打印内容也不打印背景
                continue;//无打印的单元格
            }

            for (int ci = columnIndex, columnEnd = columnIndex + w_span; ci < columnEnd; ci++) {
                for (int ri = rowIndex, rowEnd = rowIndex + r_span; ri < rowEnd; ri++) {
                    HSSFCell cell = createHSSFCell(row, sheet, ri, ci, lastColumn, rowIndex, sheetIndex, report, pinPatriarch);
                    // Reads as: not the top-left position, or background printed without content.
                    // In either case only the style is applied; the top-left cell that prints
                    // content goes to dealWithValue.
                    if (ci != columnIndex || ri != rowIndex || !guiAttr.isPrintContent() && guiAttr.isPrintBackground()) {
                        cell.setCellStyle(createHSSFCellStyle(excel, cellElement.getStyle()));
                    } else {
                        dealWithValue(cellElement, cellList, cell, excelExpAttr, calculator, formulaList, guiAttr,
                                excel, rh, cw, columnIndex, rowIndex, w_span, r_span, patriarch);
                    }
                }
            }

            // A merged region is added only when a span is larger than one cell. Columns are cast
            // to short, as the Region constructor requires.
            if (r_span > 1 || w_span > 1) {
                sheet.addMergedRegion(new Region(rowIndex, (short) columnIndex, (rowIndex + r_span - 1), (short) (columnIndex + w_span - 1)));
            }
        }
    }

    /**
     * Applies widths and heights only to the columns and rows past those already handled. For
     * example, with index[0] = 3 and lastColumn = 5, columns 3 to 5 are set (column 3 again) and
     * index[0] becomes 5. A zero-width column is hidden only when hidden columns are exported;
     * otherwise such columns were already removed from cw. Widths are pixels at
     * EXCEL_EXPORT_RESOLUTION and heights come from toPTValue4Scale2. Both are multiplied by the
     * configured adjust factors and cast to short.
     */
    private void dealLastIndex(int[] index, int lastColumn, int lastRow, boolean columnHided, boolean rowHided, DynamicUnitList rh, DynamicUnitList cw, HSSFSheet sheet) {
        if (index[0] < lastColumn) {
            for (int i = Math.max(0, index[0]); i <= lastColumn; i++) {
                if (cw.get(i).toFU() <= 0) {
                    sheet.setColumnHidden((short) i, columnHided);
                } else {
                    sheet.setColumnWidth((short) i, (short) (cw.get(i).toPixD(EXCEL_EXPORT_RESOLUTION) * CustomConfigManager.getInstance().getExcelAdjustWidth()));
                }
            }
            index[0] = lastColumn;
        }
        if (index[1] < lastRow) {
            for (int i = Math.max(0, index[1]); i <= lastRow; i++) {
                // Every row up to lastRow is created here, including rows with no cells, so later
                // getRow calls do not return null.
                HSSFRow row = sheet.createRow(i);
                if (rh.get(i).toFU() <= 0) {
                    row.setZeroHeight(rowHided);
                } else {
                    row.setHeight((short) (rh.get(i).toPTValue4Scale2() * CustomConfigManager.getInstance().getExcelAdjustHeight()));
                }
            }
            index[1] = lastRow;
        }
    }

    /**
     * When hidden rows or columns are not exported, zero-size entries are removed from rh or cw
     * and their original indexes are noted. The loops run from the end, so a removal never shifts
     * an index still to be checked, and the noted indexes are stored in descending order. The
     * freeze pane position is then lowered by the number of hidden indexes before it. For example,
     * freezing at column 3, row 2 with column 1 hidden gives createFreezePane(2, 2).
     */
    private void dealHiddenAndFrozen(boolean rowHided, boolean columnHided, DynamicUnitList rh, DynamicUnitList cw, IntList hidedRows, IntList hidedColumns, ElementCase report, HSSFSheet sheet) {
        if (!rowHided) {
            for (int i = rh.size() - 1; i >= 0; i--) {
                if (rh.get(i).equal_zero()) {
                    hidedRows.add(i);
                    rh.remove(i);
                }
            }
        }
        if (!columnHided) {
            for (int i = cw.size() - 1; i >= 0; i--) {
                if (cw.get(i).equal_zero()) {
                    hidedColumns.add(i);
                    cw.remove(i);
                }
            }
        }

        if (report.getReportPageAttr() != null && report.getReportPageAttr().getFreezeColumnRow() != null) {
            //需要冻结窗格
            ColumnRow fcr = report.getReportPageAttr().getFreezeColumnRow();
            int columns = fcr.getColumn();
            int rows = fcr.getRow();
            // The loop bound uses the original freeze column, so that columns-- does not shorten
            // the range being checked.
            for (int i = 0; i < fcr.getColumn(); i++) {
                if (hidedColumns.contain(i)) {
                    columns--;
                }
            }
            for (int i = 0; i < fcr.getRow(); i++) {
                if (hidedRows.contain(i)) {
                    rows--;
                }
            }
            sheet.createFreezePane(columns, rows);
        }
    }

    /**
     * Fetches the already created row and adds the cell. At the top-right cell of a span, meaning
     * the first row and last column, it also attaches the PosTile text as a comment when the
     * sheet's map holds an entry for that position. The comment box runs from that cell to the
     * right and down until the summed sizes pass the EX_WIDTH and EX_HEIGHT limits. For example,
     * with column lengths of 1,000,000 and a limit of 3,048,000, four columns are summed before
     * the limit is passed, so the box ends four columns further right. If the report ends first,
     * the box stops at the column or row count.
     */
    private HSSFCell createHSSFCell(HSSFRow row, HSSFSheet xlsSheet, int ri, int ci, int lastColumn, int firstRow, int sheetIndex, ElementCase report, HSSFPatriarch pinPatriarch) {

        if (row == null || row.getRowNum() != ri) {
            row = xlsSheet.getRow(ri);
        }
        HSSFCell cell = row.createCell((short) ci);

        //处理 PosTile
        if (ri == firstRow && ci == lastColumn && columnRowPostileMaps != null && columnRowPostileMaps[sheetIndex] != null) {
            String posTileInfo = (String) columnRowPostileMaps[sheetIndex].get(ColumnRow.valueOf(lastColumn, firstRow));
            if (posTileInfo != null) {
                int endColumn = lastColumn, endRow = firstRow;
                long w = 0;
                long h = 0;
                while (endColumn < report.getColumnCount()) {
                    w += report.getColumnWidth(endColumn).getLen();
                    if (w > EX_WIDTH * 38100) {
                        //注意, 后面的列需要+1, 才是实际的最后一列
                        endColumn++;
                        break;
                    }
                    endColumn++;
                }
                while (endRow < report.getRowCount()) {
                    h += report.getRowHeight(endRow).getLen();
                    if (h > EX_HEIGHT * 38100) {
                        //注意, 后面的行需要+1, 才是实际的最后一行
                        endRow++;
                        break;
                    }
                    endRow++;
                }

                // The anchor runs from the cell itself to endColumn and endRow, with zero offsets
                // inside the cells.
                HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) (lastColumn), firstRow, (short) (endColumn), endRow);
                HSSFComment comment = pinPatriarch.createComment(anchor);
                comment.setString(new HSSFRichTextString(posTileInfo));
                comment.setAuthor("FineReport");
                cell.setCellComment(comment);
            }

        }
        cell.setEncoding((short) 1);// 双字节

        return cell;
    }

    /**
     * deal with page setting
     *
     * @param report    the report
     * @param xlsSheet  the xls sheet
     * @param sheetIndex the sheet index
     */
    protected void dealWithPageSetting(Report report, HSSFSheet xlsSheet, int sheetIndex) {
        ReportSettingsProvider settings = ReportUtils.getReportSettings(report);
        PaperSettingWrapper paper = new PaperSettingWrapper(paperSettingList, sheetIndex, settings);
        HssfSheetWrapper wrapperSheet = new HssfSheetWrapper(xlsSheet);
        dealWithAlignAndMargin(wrapperSheet, settings, paper.getMargin());

        dealWithPrintSetUp(new HssfPrintSetupWrapper1(xlsSheet.getPrintSetup()), paper.getPaperSize(), paper.getOrientation(), settings);
        // header
        if (settings.getHeaderHeight().more_than_zero()) {
            HssfHeaderWrapper wrapperHead = new HssfHeaderWrapper(xlsSheet.getHeader());
            applyReportHFHeader(report.getHeader(0), wrapperHead);
        }
        // footer
        if (settings.getFooterHeight().more_than_zero()) {
            HssfFooterWrapper wrapperFooter = new HssfFooterWrapper(xlsSheet.getFooter());
            applyReportHFFooter(report.getFooter(0), wrapperFooter);
        }
    }

    /**
     * Places each float element with an anchor worked out by locateFloatElementInExcel. A Formula
     * is first replaced by its result. Shapes are then drawn as vector groups. Images are laid out
     * to the element's pixel size. Charts are painted as background, then chart, then border onto
     * an ABGR image. Any other value becomes a text box.
     */
    private void dealWithFloatElement(ElementCase report, HSSFPatriarch patriarch, DynamicUnitList rh, DynamicUnitList cw, int lastColumn, int lastRow, HSSFSheet xlsSheet, HSSFWorkbook excel) {
        // 浮动元素
        Iterator favIt = report.floatIterator();
        POIPictureLocation pictureLocation;
        for (; favIt.hasNext(); ) {
            FloatElement fe = (FloatElement) favIt.next();
            Object value = fe.getValue();
            pictureLocation = locateFloatElementInExcel(fe, rh, cw, report, value);
            HSSFClientAnchor anchor = new HSSFClientAnchor(pictureLocation.getFirst_cell_x(),
                    pictureLocation.getFirst_cell_y(), pictureLocation.getSecond_cell_x(),
                    pictureLocation.getSecond_cell_y(), pictureLocation.getFirst_cell_col(),
                    pictureLocation.getFirst_cell_row(), pictureLocation.getSecond_cell_col(),
                    pictureLocation.getSecond_cell_row());
            Style style = fe.getStyle();
            if (style == null) {
                style = Style.DEFAULT_STYLE;
            }
            int width = fe.getWidth().toPixI(EXCEL_EXPORT_RESOLUTION);
            int height = fe.getHeight().toPixI(EXCEL_EXPORT_RESOLUTION);

            if (value instanceof Formula) {
                value = ((Formula) value).getResult();
            }

            if (value instanceof ShapePainter) {

                dealWithShapePainter(value, patriarch, anchor, xlsSheet, excel, style);
            } else if (value instanceof Image) {
                Image image = (Image) value;
                BufferedImage bi = GraphHelper.createBufferedImageFromImageWithLayout(image, width, height, style);

                dealWithBufferImage(value, anchor, patriarch, excel, style, width, height, bi);
            } else if (value instanceof BaseChartPainter) {
                BufferedImage bi = CoreGraphHelper.createBufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D g = bi.createGraphics();
                // The background is painted before the chart and the border after it, so the
                // border stays on top of the chart.
                Style.paintBackground(g, style, width, height);
                ((BaseChartPainter) value).paint(g, width, height, EXCEL_EXPORT_RESOLUTION, style);
                Style.paintBorder(g, style, width, height);
                g.dispose();

                dealWithBufferImage(value, anchor, patriarch, excel, style, width, height, bi);
            } else {
                // 采用普通文本框的方式。
                dealWithTextBox(value, patriarch, anchor, excel, style);
            }
        }
    }

    @Override
    protected int getFloatLeftMax(double columnWidth) {
        return 1023;
    }

    @Override
    protected int getFloatTopMax(double rowHeight) {
        return 255;
    }

    /**
     * Wraps the HSSF objects so that the shared dealWithBufferImage in the parent class can insert
     * the picture.
     */
    private void dealWithBufferImage(Object o, HSSFClientAnchor anchor, HSSFPatriarch patriarch, HSSFWorkbook excel, Style style, int width, int height, BufferedImage bi) {
        dealWithBufferImage(o, new HssfClientAnchorWrapper(anchor), new HssfPatriarchWrapper(patriarch), style, width, height, bi, new HssfWorkbookWrapper(excel));
    }

    /**
     * The fill is white unless the style has a ColorBackground. A ColorBackground with a null
     * colour leaves the fill unset. The line style comes from the left border width, and both
     * alignments are converted by changeAlignment.
     */
    private void dealWithTextBox(Object value, HSSFPatriarch patriarch, HSSFClientAnchor anchor, HSSFWorkbook excel, Style style) {
        String v = Utils.objectToString(value);
        HSSFTextbox textbox = patriarch.createTextbox(anchor);
        Color backColor = Color.white;
        Background background = style.getBackground();
        if (background != null && background instanceof ColorBackground) {
            backColor = ((ColorBackground) background).getColor();
        }
        if (backColor != null) {
            textbox.setFillColor(backColor.getRed(), backColor.getGreen(), backColor.getBlue());
        }
        textbox.setLineStyle(style.getBorderLeftWidth());
        textbox.setVerticalAlignment(changeAlignment(style.getVerticalAlignment()));
        textbox.setHorizontalAlignment(changeAlignment(style.getHorizontalAlignment()));
        HSSFRichTextString richString = new HSSFRichTextString(v);
        richString.applyFont(createFont(excel, style.getFRFont()));
        textbox.setString(richString);
    }

    private void dealWithShapePainter(Object value, HSSFPatriarch patriarch, HSSFClientAnchor anchor, HSSFSheet xlsSheet, HSSFWorkbook excel, Style style) {
        ShapePainter shapePainter = (ShapePainter) value;
        HSSFShapeGroup g = patriarch.createGroup(anchor);
        // Anchor height in points divided by the group's coordinate height gives points per group
        // unit, which EscherGraphics uses to scale line widths.
        float excelline = anchor.getAnchorHeightInPoints(xlsSheet) / Math.abs(g.getY2() - g.getY1());
        EscherGraphics wmfGraphics = new EscherGraphics(g, excel, Color.black, excelline);
        EscherGraphics2d g2d = new EscherGraphics2d(wmfGraphics);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        if (shapePainter instanceof LineShapePainter) {
            LineShapePainter line = (LineShapePainter) shapePainter;
            g2d.setPaint(style.getFRFont().getForeground());
            // A positive arrow is drawn from bottom-left to top-right; otherwise the line goes
            // from top-left to bottom-right.
            if (line.isPositiveArrow()) {
                g2d.drawLine(g.getX1(), g.getY2(), g.getX2(), g.getY1());
            } else {
                g2d.drawLine(g.getX1(), g.getY1(), g.getX2(), g.getY2());
            }
        } else if (shapePainter instanceof OvalShapePainter) {
            // The fill is drawn first, and the outline is then drawn in the font foreground colour
            // so that it stays on top of the fill.
            applyBackgroundToGraphic2d(g2d, style.getBackground());
            g2d.fillOval(g.getX1(), g.getY1(), g.getX2() - g.getX1(), g.getY2() - g.getY1());
            g2d.setPaint(style.getFRFont().getForeground());
            g2d.drawOval(g.getX1(), g.getY1(), g.getX2() - g.getX1(), g.getY2() - g.getY1());
        } else {// 默认为rect
            applyBackgroundToGraphic2d(g2d, style.getBackground());
            g2d.fillRect(g.getX1(), g.getY1(), g.getX2() - g.getX1(), g.getY2() - g.getY1());
            g2d.setPaint(style.getFRFont().getForeground());
            g2d.drawRect(g.getX1(), g.getY1(), g.getX2() - g.getX1(), g.getY2() - g.getY1());
        }
        g2d.dispose();
    }

    // 将报表的对齐方式 (0 居中, 3 底端, 4 右侧) 转为文本框的对齐值
    private short changeAlignment(int align) {
        // So centre becomes 2, bottom and right both become 3, and any other value becomes 1.
        switch (align) {
            case 0:
                return 2;
            case 3:
            case 4:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * 处理单元格内的内容。 如果不能打印，就把HSSFCellStyle的备景色设置成白色。
     *
     * @param cellElement 单元格元素
     * @param cellList    单元格list
     * @param cell        HSSFCell
     * @param excelExpAttr     Excel属性
     * @param calculator  解析器
     * @param formulaList 公式list
     * @param cellGUIAttr    单元格属性
     * @param excel       Excel对象
     * @param rh          行高
     * @param cw          列宽
     * @param column      起始列序号
     * @param row         起始行序号
     * @param w_span      列展开的个数
     * @param r_span      行展开的个数
     * @param patriarch   Excel容器
     */
    private void dealWithValue(CellElement cellElement, final List cellList, HSSFCell cell, ExcelExportAttr excelExpAttr, Calculator calculator, final List formulaList, CellGUIAttr cellGUIAttr, HSSFWorkbook excel, DynamicUnitList rh, DynamicUnitList cw, int column, int row, int w_span, int r_span, HSSFPatriarch patriarch) {
        Style cellStyle = cellElement.getStyle();
        boolean rowHided = excelExpAttr.isExportHidedRow();
        boolean columnHided = excelExpAttr.isExportHidedColumn();
        // Formula values come back through evalFormulaValue, which may add this cell to cellList
        // and formulaList.
        Object value = evalCellValue(cellElement, rowHided, columnHided, cellList, new HssfCellWrapper(cell), calculator, cellStyle, formulaList, cellGUIAttr, rh, cw, column, row, w_span, r_span, new HssfWorkbookWrapper(excel));
        Format format = cellStyle.getFormat();
        HSSFCellStyle cellStyle1 = createHSSFCellStyle(excel, cellStyle);

        Object v4Excel = checkNumberFormat(format, value);

        if (v4Excel instanceof Formula) {
            dealDateFormula(cell, v4Excel, excel, cellStyle1, cellStyle);
        } else if (v4Excel instanceof Number) {
            dealWithNumberValue(v4Excel, cell);
        } else if (v4Excel instanceof Boolean) {
            cell.setCellType(HSSFCell.CELL_TYPE_BOOLEAN);
            cell.setCellValue(((Boolean) v4Excel).booleanValue());
        } else if (v4Excel instanceof Painter || v4Excel instanceof Image) {
            // The picture is drawn over the cell range, and the cell itself keeps only the general
            // style applied below.
            dealWithImageValue(v4Excel, column, row, w_span, r_span, rh, cw, cellStyle, patriarch, excel);
        } else if (v4Excel instanceof HSSFRichTextString) {
            cell.setCellType(HSSFCell.CELL_TYPE_STRING);
            cell.setCellValue((HSSFRichTextString) v4Excel);
        } else if (v4Excel instanceof Date) {
            dealWithDateValue(v4Excel, cell, cellStyle, excel);
        } else { // 其他的一律转换成文本
            dealWithOtherValue(v4Excel, rh, cw, format, rowHided, columnHided, cell, cellList, calculator, formulaList);
        }

        // Strings beginning with "--" are forced to text format so Excel does not read them as
        // formulas.
        if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING &&
                cell.getStringCellValue().startsWith("--")) {
            // The text-format style replaces cellStyle1, so the final branch below applies it.
            cellStyle = cellStyle.deriveFormat(TextFormat.getInstance());
            cellStyle1 = createHSSFCellStyle(excel, cellStyle);
        }

        if (!cellGUIAttr.isPrintBackground()) {//如果不打印背景，就是要使背景色为白
            // deriveBackground(null) gives a style whose background is null, so
            // executeHSSFCellStyle sets no fill for it.
            cell.setCellStyle(createHSSFCellStyle(excel, cellStyle.deriveBackground(null)));
        } else if (!(v4Excel instanceof Date) && !(v4Excel instanceof Formula)) {
            //其他格式猜说，都要重置一下。
            cell.setCellStyle(cellStyle1);
        }
    }

    @Override
    protected Object evalFormulaValue(Object value, boolean rowHided, boolean columnHided, List cellList, POICellAction poiCell, Calculator calculator, List formulaList) {
        HSSFCell cell = (HSSFCell) poiCell.getCell();
        return dealWithFormulaValue(value, rowHided, columnHided, cellList, cell, calculator,  formulaList);
    }

    /**
     * A ResultFormula marked to be kept in the result becomes an Excel formula; any other Formula
     * is replaced by its result. The text comes from dealWithSumFormula; if that returns null, the
     * Formula is returned unchanged. A leading = is removed, for example =SUM(A1:A3) becomes
     * SUM(A1:A3), and the cell is added to cellList. exStatement then rewrites the text unless
     * both hidden rows and hidden columns are exported or the text is blank. A null result or an
     * exception stores FORMULA_ERROR. In both kept cases the Formula object itself is returned.
     */
    private Object dealWithFormulaValue(Object value, boolean rowHided, boolean columnHided, final List cellList, HSSFCell cell, Calculator calculator, List formulaList) {
        Formula formula = (Formula) value;
        if (formula.isReserveInResult() && formula instanceof ResultFormula) {
            String str = formula.getContent();
            boolean needCal = !rowHided || !columnHided; //是否需要计算
            String formulaValue = dealWithSumFormula(str ,value ,formula ,needCal);
            if (formulaValue == null) {
                return value;
            }
            if (formulaValue.startsWith("=")) {
                formulaValue = formulaValue.substring(1);
            }
            cellList.add(cell);
            if (needCal && StringUtils.isNotBlank(formulaValue)) {
                try {
                    formulaValue = calculator.exStatement(null, formulaValue);
                    formulaList.add(formulaValue == null ? FORMULA_ERROR : formulaValue);

                } catch (Exception e) {
                    formulaList.add(FORMULA_ERROR);
                }
            } else {
                formulaList.add(formulaValue);
            }
        } else {
            value = formula.getResult();
        }
        return value;
    }

    /**
     * Renders a painter or image value into a bitmap the size of the cell range and anchors it
     * from the top-left cell to the cell just past the range. The bitmap is one pixel larger in
     * each direction. Drawing is shifted by the left and top border widths and limited to the rest
     * of the area. If the picture cannot be loaded, the error is logged and the cell keeps no
     * picture.
     */
    private void dealWithImageValue(Object v4Excel, int c, int r, int c_span, int r_span, DynamicUnitList rh, DynamicUnitList cw, Style cellStyle, HSSFPatriarch patriarch, HSSFWorkbook excel) {
        HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) c, r, (short) (c + c_span), r + r_span);
        if (v4Excel != null) {
            // 2: 随单元格移动但不改变大小
            anchor.setAnchorType(2);
            //拿到cellElement的宽与高
            int w = cw.getRangeValue(c, c + c_span).toPixI(EXCEL_EXPORT_RESOLUTION);
            int h = rh.getRangeValue(r, r + r_span).toPixI(EXCEL_EXPORT_RESOLUTION);
            BufferedImage bi = CoreGraphHelper.createBufferedImage(w + 1, h + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.translate(cellStyle.getBorderLeftWidth(), cellStyle.getBorderTopWidth());
            Style.paintContent(g, v4Excel, cellStyle, w - cellStyle.getBorderLeftWidth(), h - cellStyle.getBorderTopWidth(), EXCEL_EXPORT_RESOLUTION);
            bi.flush();
            g.dispose();
            try {
                int pictureIndex = loadPicture(bi, new HssfWorkbookWrapper(excel));
                patriarch.createPicture(anchor, pictureIndex);
            } catch (IOException e) {
                FRContext.getLogger().error(e.getMessage());
            }
        }
    }

    /**
     * Turns the value into text with the cell format. Text starting with = is treated as a
     * formula: the cell is added to cellList, and the text is run through exStatement under the
     * same rule as dealWithFormulaValue. Otherwise, non-empty text is written with its line breaks
     * replaced. When the format is a NumberFormat, the text is tried as a double first and falls
     * back to a string. A null or empty text leaves the cell blank.
     */
    private void dealWithOtherValue(Object v4Excel, DynamicUnitList rh, DynamicUnitList cw, Format format, boolean rowHided, boolean columnHided, HSSFCell cell, List cellList, Calculator calculator, List formulaList) {
        String value = Style.valueToText(v4Excel, format);
        if (value != null) {
            if (value.startsWith("=")) {
                String formulaValue = value.substring(1);
                cellList.add(cell);
                if (rowHided && columnHided || !StringUtils.isNotBlank(formulaValue)) {
                    formulaList.add(formulaValue);
                } else {
                    try {
                        formulaValue = calculator.exStatement(null, formulaValue);
                        formulaList.add(formulaValue == null ? FORMULA_ERROR : formulaValue);

                    } catch (Exception e) {
                        formulaList.add(FORMULA_ERROR);
                    }
                }
            } else {
                if (value.length() > 0) {
                    value = replaceNewLineChar(value);
                    if (format instanceof NumberFormat) {
                        try {
                            cell.setCellValue(Double.parseDouble(value));
                            cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                        } catch (NumberFormatException e) {
                            cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                            cell.setCellValue(value);
                        }
                    } else {
                        cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                        cell.setCellValue(value);
                    }
                }
            }
        }
    }

    private void dealWithNumberValue(Object v4Excel, HSSFCell cell) {
        // When checkInfinity returns non-empty text for the value, that text is stored as a string
        // instead of a number.
        String infinityValue = StableUtils.checkInfinity(v4Excel);
        if (StringUtils.isNotEmpty(infinityValue)) {
            cell.setCellType(HSSFCell.CELL_TYPE_STRING);
            cell.setCellValue(infinityValue);
        } else {
            cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
            cell.setCellValue(((Number) v4Excel).doubleValue());
        }
    }

    /**
     * With no format on the style, DATEFORMAT2 is used so that Excel shows a date rather than a
     * serial number.
     */
    private void dealWithDateValue(Object v4Excel, HSSFCell cell, Style cellStyle, HSSFWorkbook excel) {
        cell.setCellValue((Date) v4Excel);
        //对于报表中的日期，如果没有格式，则使用默认日期格式
        cell.setCellStyle(createHSSFCellStyle(excel, cellStyle.deriveFormat(
                cellStyle.getFormat() == null ? DateUtils.DATEFORMAT2 : cellStyle.getFormat())));
    }

    /**
     * Shared attributes come from executeCellStyle in the parent class; here the border colours
     * are matched to palette slots and the background is added. A ColorBackground with a null
     * colour is treated as white. A PatternBackground is shown as sparse dots in its two colours.
     * Any other background type logs an error and gets no fill.
     */
    private void executeHSSFCellStyle(HSSFWorkbook excel, HSSFCellStyle cellStyle, Style style) {
        executeCellStyle(new HssfWorkbookWrapper(excel), new HssfCellStyleWrapper(cellStyle), style);
        // 边框颜色
        cellStyle.setTopBorderColor(getNearestColor(excel, style.getBorderTopColor()));
        cellStyle.setLeftBorderColor(getNearestColor(excel, style.getBorderLeftColor()));
        cellStyle.setBottomBorderColor(getNearestColor(excel, style.getBorderBottomColor()));
        cellStyle.setRightBorderColor(getNearestColor(excel, style.getBorderRightColor()));
        //加上背景
        Background background = style.getBackground();
        if (background != null) {
            if (background instanceof ColorBackground) {
                ColorBackground colorBackground = (ColorBackground) background;

                if (colorBackground.getColor() == null) {
                    colorBackground = ColorBackground.getInstance(Color.WHITE);
                }

                // 这里也注意要整一个前景.要不不能用0表白
                // 这个方法名起得也特别容易误解
                cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                cellStyle.setFillForegroundColor(getNearestColor(excel, colorBackground.getColor()));
                cellStyle.setFillBackgroundColor(getNearestColor(excel, colorBackground.getColor()));
            } else if (background instanceof PatternBackground) {
                PatternBackground patternBackground = (PatternBackground) background;
                cellStyle.setFillPattern(HSSFCellStyle.SPARSE_DOTS);
                cellStyle.setFillBackgroundColor(getNearestColor(excel, patternBackground.getBackground()));
                cellStyle.setFillForegroundColor(getNearestColor(excel, patternBackground.getForeground()));
            } else {
                FRContext.getLogger().error(Inter.getLocText("FR-Engine-NS_export_excelCellBg"));
            }
        }
    }

    /**
     * Case-insensitive =now() and =today() become Excel formulas with a date-time or date format.
     * For any other formula only the style is set here; the formula text, if the cell was
     * collected, is set later by dealWithFormula.
     */
    private void dealDateFormula(HSSFCell cell, Object v4Excel, HSSFWorkbook excel, HSSFCellStyle cellStyle1, Style cellStyle) {
        cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
        String formula = ((Formula) v4Excel).getContent();
        if (formula.equalsIgnoreCase("=now()")) {
            cell.setCellFormula("now()");
            cell.setCellStyle(createHSSFCellStyle(excel, cellStyle.deriveFormat(DateUtils.DATETIMEFORMAT2)));
        } else if (formula.equalsIgnoreCase("=today()")) {
            cell.setCellFormula("today()");
            cell.setCellStyle(createHSSFCellStyle(excel, cellStyle.deriveFormat(DateUtils.DATEFORMAT2)));
        } else {
            cell.setCellStyle(cellStyle1);
        }
    }

    /**
     * Finds a palette index for a colour, taking null as white. An exact match at an index no
     * higher than colorIndex is reused. If there is no match, or the match lies in a slot this
     * export has not claimed yet, the next slot is claimed and overwritten with the colour. Such a
     * higher slot would be overwritten later as colorIndex grows. For example, the first new
     * colour of an export goes into slot 9. If the colour still cannot be found after writing, the
     * most similar palette entry is returned.
     */
    private short getNearestColor(HSSFWorkbook excel, Color color) {
        if (color == null) {// 颜色等于null.认为要白背景
            color = Color.WHITE;
        }
        HSSFPalette palette = excel.getCustomPalette();
        HSSFColor hssfColor = palette.findColor((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
        if (hssfColor == null
                || hssfColor.getIndex() > colorIndex) {
            colorIndex++;
            palette.setColorAtIndex(colorIndex, (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
            hssfColor = palette.findColor((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
            if (hssfColor == null) {
                hssfColor = palette.findSimilarColor((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
            }
        }
        return hssfColor.getIndex();
    }

    /**
     * Equal Styles share one HSSFCellStyle, looked up in hssfCellStyleHash after
     * adjustProperFontSize. For right alignment (4) the indent comes from the right padding, and
     * otherwise from the left padding. Padding of 2 or less gives 0, and larger values are divided
     * by 27; for example, a padding of 60 gives an indent of 2.
     */
    private HSSFCellStyle createHSSFCellStyle(HSSFWorkbook excel, Style cellStyle) {
        // 减少cellStyle的新建数量，使用hash来处理cellStyle，所以要对象名和hashCode完全一一对应。
        if (cellStyle == null) {
            if (defaultHSSFCellStyle == null) {
                defaultHSSFCellStyle = excel.createCellStyle();
                executeHSSFCellStyle(excel, defaultHSSFCellStyle, Style.DEFAULT_STYLE);
            }
            return defaultHSSFCellStyle;
        }
        Style newCellStyle = adjustProperFontSize(cellStyle);

        HSSFCellStyle hssfCellStyle = (HSSFCellStyle) hssfCellStyleHash.get(newCellStyle);
        if (hssfCellStyle == null) {
            hssfCellStyle = excel.createCellStyle();
            executeHSSFCellStyle(excel, hssfCellStyle, newCellStyle);
            hssfCellStyleHash.put(newCellStyle, hssfCellStyle);
        }
        if (newCellStyle.getHorizontalAlignment() == 4) {
            // hssf的setIndention的数值代表缩进的空格数
            short left = (short) (newCellStyle.getPaddingRight() <= 2 ? 0 : newCellStyle.getPaddingRight() / 27);
            hssfCellStyle.setIndention(left);
        } else {
            // hssf的setIndention的数值代表缩进的空格数
            short left = (short) (newCellStyle.getPaddingLeft() <= 2 ? 0 : newCellStyle.getPaddingLeft() / 27);
            hssfCellStyle.setIndention(left);
        }
        return hssfCellStyle;
    }

    @Override
    protected short getRotation(Style style) {
        // Angles inside the Excel range are kept; for example, -45 stays -45, while 120 becomes 0.
        int degree = style.getRotation();
        if ((degree > V_ROTATION) || (degree < -V_ROTATION)) {// excel中旋转角度只为-90 —— +90
            degree = 0;
        }

        return (short) degree;
    }

    @Override
    protected POIFontAction createFont(POIWorkbookAction poiWorkbookAction, Font font) {
        return new HssfFontWrapper(createFont((HSSFWorkbook) poiWorkbookAction.getWorkbook(), font));
    }

    /**
     * Returns null for a null font. For an FRFont the colour is matched to a palette slot, and
     * createComplexFont4FR adds the extra font attributes.
     */
    private HSSFFont createFont(HSSFWorkbook excel, Font f) {
        if (f == null) {
            return null;
        }

        HSSFFont hssfFont = createSimpleHSSFFont(excel, new JavaFontAdapter(f), f.getName());
        if (f instanceof FRFont) {
            FRFont frFont = (FRFont) f;
            hssfFont.setColor(getNearestColor(excel, frFont.getForeground()));
            createComplexFont4FR(frFont, new HssfFontWrapper(hssfFont));
        }

        return hssfFont;
    }

    private HSSFDataFormat getHSSFDataFormat(HSSFWorkbook excel) {
        return format == null ? excel.createDataFormat() : format;
    }

    @Override
    protected short getFormat(POIWorkbookAction poiWorkbookAction, String format) {
        return getHSSFDataFormat((HSSFWorkbook) poiWorkbookAction.getWorkbook()).getFormat(format);
    }

    /**
     * A null background sets a null paint. Any background that is not a plain colour is shown as
     * white.
     */
    private void applyBackgroundToGraphic2d(EscherGraphics2d g2d, Background background) {
        if (background == null) {
            g2d.setPaint(null);
        } else if (background instanceof ColorBackground) {
            g2d.setPaint(((ColorBackground) background).getColor());
        } else {
            // only deal with colorBackground
            g2d.setPaint(Color.white);
        }
    }

    @Override
    protected POIRichStringAction<HSSFRichTextString> initRichString(String value) {
        return new HssfRichStringWrapper(new HSSFRichTextString(value));
    }

    /**
     * The font name is passed as the flag to createSimpleFont, and an empty HssfFontWrapper
     * receives the new font.
     */
    private HSSFFont createSimpleHSSFFont(HSSFWorkbook excel, FontAdapter f, String flag) {
        return (HSSFFont) createSimpleFont(new HssfWorkbookWrapper(excel), f, new HssfFontWrapper(), flag).getFont();
    }

    /**
     * getNearestColor raises colorIndex before writing, so the first custom colour of each export
     * goes into the slot after this one.
     */
    private static final short COLOR_INDEX = 8; //导出excel的背景颜色关联的索引值的开始
}
