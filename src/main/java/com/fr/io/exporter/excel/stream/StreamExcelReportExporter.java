/*
 * Writes one report element case into a new sheet of a streaming XSSF workbook. The constructor
 * creates the sheet and its drawing, and export() then runs a fixed sequence: sheet name, page
 * setup, row and column size lists, hidden sets, freeze pane, calculator attributes, grid cells,
 * floating elements, and column widths. Grid cells come from the report's cell iterator row by
 * row. Cells spanning several rows are queued in a MergeCellDynamicIterator, so later rows get
 * styled filler cells inside the merged area. Rows and columns that are hidden and not exported
 * are dropped from the size lists, and every cell position is shifted past them. Values, styles
 * and fonts come from the shared StreamExcel2007Exporter, and text formulas are appended to two
 * lists owned by the caller.
 */
package com.fr.io.exporter.excel.stream;

import com.fr.base.CustomConfigManager;
import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.base.TextFormat;
import com.fr.base.Utils;
import com.fr.base.background.ColorBackground;
import com.fr.base.chart.BaseChartPainter;
import com.fr.general.Background;
import com.fr.general.DateUtils;
import com.fr.io.attr.ExcelExportAttr;
import com.fr.io.exporter.AbstractExcelExporter;
import com.fr.io.exporter.POIPictureLocation;
import com.fr.io.exporter.poi.wrapper.POISheetAction;
import com.fr.io.exporter.poi.wrapper.PaperSettingWrapper;
import com.fr.io.exporter.poi.wrapper.XssfCellWrapper;
import com.fr.io.exporter.poi.wrapper.XssfClientAnchorWrapper;
import com.fr.io.exporter.poi.wrapper.XssfFooterWrapper;
import com.fr.io.exporter.poi.wrapper.XssfHeaderWrapper;
import com.fr.io.exporter.poi.wrapper.XssfPatriarchWrapper;
import com.fr.io.exporter.poi.wrapper.XssfPrintSetupWrapper1;
import com.fr.io.exporter.poi.wrapper.XssfSheetWrapper;
import com.fr.io.exporter.poi.wrapper.XssfWorkbookWrapper;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.core.ReportUtils;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.CoreGraphHelper;
import com.fr.stable.Primitive;
import com.fr.stable.StringUtils;
import com.fr.stable.script.ExTool;
import com.fr.web.core.utils.ExportUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFTextBox;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAnchoringType;

/**
 * 导出excel核心代码
 */

public class StreamExcelReportExporter {
    /**
     * Column widths in POI are measured in 1/256 of a character, so this cap equals 255
     * characters, the largest width setColumnWidth accepts.
     */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;
    private ElementCase report;
    private List paperSettingList;
    /**
     * Set in export() and then stripped of zero-height rows by initHiddenSet when hidden rows are
     * not exported, so after that an index is a real sheet row, not a report row.
     */
    private DynamicUnitList rowHeightList;
    private DynamicUnitList columnWidthList;
    private ExcelExportAttr eea;

    private int reportIndex;
    /**
     * Shared with the caller and paired with xssfCellFormulaList: evalStringCellValue appends one
     * cell here and one formula string there for each text beginning with "=", keeping both lists
     * the same length and in the same order.
     */
    private List xssfCellList;
    private List xssfCellFormulaList;

    private String sheetName;

    private SXSSFWorkbook wb;
    private Sheet xssfSheet;
    /**
     * Receives pictures (scalePic, dealWithBufferImage) and text boxes for floating elements.
     */
    private XSSFDrawing patriarch;
    /**
     * Only created when this sheet has a comment map, and only used by createComment, which
     * returns early in exactly the cases where this field stays null.
     */
    private Drawing patr;
    /**
     * Indexed by reportIndex; each map is looked up with a ColumnRow key and yields the comment
     * text as a String.
     */
    protected Map[] columnRowPostileMaps;
    // 隐藏的行、列集合
    private Set<Integer> hiddenRowList = new HashSet<Integer>();
    /**
     * Both sets hold original report indices and are filled only by initHiddenSet;
     * getCellPosition, setFreeze and ex_tool all read them.
     */
    private Set<Integer> hiddenColList = new HashSet<Integer>();

    /**
     * Evaluates "=" text formulas in evalStringCellValue; setAttr4ECReportSIL registers ex_tool on
     * it under ExTool.TAG beforehand.
     */
    private Calculator cal = Calculator.createCalculator();
    private StreamExcelHiddenCellsTool ex_tool = new StreamExcelHiddenCellsTool();
    private StreamExcel2007Exporter exporter;

    /**
     * The sheet is created at construction, so each instance adds one sheet to wb. Protection is
     * applied only for a non-empty password.
     */
    StreamExcelReportExporter(ElementCase report, String sheetName, SXSSFWorkbook wb,
                              List xssfCellList, List xssfCellFormulaList,
                              ExcelExportAttr eea, int reportIndex,
                              List paperSettingList, Map[] columnRowPostileMaps,
                              StreamExcel2007Exporter exporter) {
        this.report = report;
        this.sheetName = sheetName;
        this.wb = wb;
        this.paperSettingList = paperSettingList;
        this.eea = eea;
        this.reportIndex = reportIndex;
        this.xssfCellList = xssfCellList;
        this.xssfCellFormulaList = xssfCellFormulaList;
        this.xssfSheet = wb.createSheet();
        this.columnRowPostileMaps = columnRowPostileMaps;
        if (StringUtils.isNotEmpty(eea.getProtectedWord())) {
            xssfSheet.protectSheet(eea.getProtectedWord());
        }
        this.patriarch = (XSSFDrawing) xssfSheet.createDrawingPatriarch();
        if (this.columnRowPostileMaps != null && this.columnRowPostileMaps[reportIndex] != null) {
            this.patr = xssfSheet.createDrawingPatriarch();
        }
        this.exporter = exporter;
    }

    /**
     * Order matters: the size lists must exist before initHiddenSet removes hidden entries. The
     * hidden sets must be filled before setFreeze, setAttr4ECReportSIL and exportCells read them.
     * Column widths are written last, after every row and cell is in place.
     */
    public void export() {
        setSheetName();
        initPageSetting();
        Iterator iterator = report.cellIterator();
        rowHeightList = ReportHelper.getRowHeightList(report);
        columnWidthList = ReportHelper.getColumnWidthList(report);
        initHiddenSet();
        setFreeze();
        setAttr4ECReportSIL();
        exportCells(iterator);
        exportFloatElement();
        setColumnWidth();
    }

    private void setSheetName() {
        ExportUtils.setSheetName(new XssfWorkbookWrapper(wb), sheetName);
    }

    private void initPageSetting() {
        initECReportAndBlockPageSetting();
        // Nine characters is only the fallback; setColumnWidth later overrides every column up to
        // the report's column count.
        xssfSheet.setDefaultColumnWidth(9);
    }

    /**
     * Paper size, orientation and margins come from PaperSettingWrapper for this reportIndex,
     * combined with the report settings. Header and footer text is copied only when the configured
     * height is greater than zero.
     */
    private void initECReportAndBlockPageSetting() {
        ReportSettingsProvider reportSettings = ReportUtils.getReportSettings((Report) report);
        PaperSettingWrapper mapPaperSetting = new PaperSettingWrapper(paperSettingList, reportIndex, reportSettings);
        ExportUtils.dealWithAlignAndMargin(new XssfSheetWrapper(xssfSheet), reportSettings, mapPaperSetting.getMargin());
        ExportUtils.dealWithPrintSetUp(new XssfPrintSetupWrapper1(xssfSheet.getPrintSetup()), mapPaperSetting.getPaperSize(), mapPaperSetting.getOrientation(), reportSettings);
        if (reportSettings.getHeaderHeight().more_than_zero()) {
            ExportUtils.applyReportHFHeader(((Report) report).getHeader(0), new XssfHeaderWrapper(xssfSheet.getHeader()));
        }
        if (reportSettings.getFooterHeight().more_than_zero()) {
            ExportUtils.applyReportHFFooter(((Report) report).getFooter(0), new XssfFooterWrapper(xssfSheet.getFooter()));
        }

    }

    /**
     * Example: a cell at row 5 with row span 3, and hidden rows {2, 6}. Row 2 lies above the cell,
     * so the start drops to 4. Row 6 lies inside rows 5..7, so the span drops to 2. Columns are
     * adjusted the same way.
     */
    private CellPosition getCellPosition(CellElement cell) {
        // 左上角列号
        int column = cell.getColumn();
        // 左上角行号
        int row = cell.getRow();
        // 占据的列数
        int colspan = cell.getColumnSpan();
        int[] rows = dealWithHiddenCR(row, cell.getRowSpan(), hiddenRowList);
        // 真实的行、列数
        int real_row = rows[0];
        int real_rowspan = rows[1];
        int[] columns = dealWithHiddenCR(column, colspan, hiddenColList);
        int real_column = columns[0];
        int real_colspan = columns[1];
        return new CellPosition(real_column, real_colspan, real_row, real_rowspan);

    }

    /**
     * 处理行或列合并的单元格
     *
     * @param iter 迭代器
     */
    private void exportCells(Iterator<CellElement> iter) {
        // 可能合并的单元格集合
        MergeCellDynamicIterator mergeCellIt = new MergeCellDynamicIterator();
        // 当前XSSFRow
        Row xssfRow;
        // Each cell is written only when the next one is fetched, or after the loop for the last
        // one. That delay lets the row change be detected first, and the queued row-spanning cells
        // of the earlier rows be filled before the new row's cells.
        CellElement temp_ce;
        //当前行
        int row = 0;
        // 上一个处理的单元格（需要在下一个单元格出来以后才能处理，因此需要缓存上一个单元格），同时也需保存单元格原始信息
        CellHelper lastCellHlp = null;
        //上一个处理的行
        int prevRow = 0;
        // The outer loop keeps going while either source has work, so rows covered only by earlier
        // row spans still get filled after the iterator runs dry.
        while (iter.hasNext() || mergeCellIt.hasNext()) {
            while (true) {
                // 当前行有单元格未处理,首先处理可能合并的单元格
                if (iter.hasNext() && row < mergeCellIt.getCurrentRow()) {
                    break;
                }
                // 当前行没有可能合并的单元格
                if (!mergeCellIt.hasNext()) {
                    break;
                }
                // next() hands back the MergeCellHelpers that the code fills into the row named by
                // getCurrentRow(), so that row is created first.
                prevRow = mergeCellIt.getCurrentRow();
                // 初始化行
                xssfRow = this.createRow(prevRow);
                // 获取所有可能合并的单元格
                for (MergeCellHelper mergeCellHlp : mergeCellIt.next()) {
                    // 处理合并的单元格
                    this.dealWithMergeCell(mergeCellHlp, xssfRow);
                }
            }
            // 上个处理的行到这行之间的行全部初始化，防止有行未创建
            for (int r = prevRow; r < row; r++) {
                // Rows skipped by the iterator (for example rows with no cells) are still created,
                // so they receive the configured height or hidden state.
                createRow(r);
            }
            // 初始化行
            xssfRow = this.createRow(row);
            // The cell that ended the previous pass is still held in lastCellHlp. It belongs to
            // this row and is written at the top of the next inner loop, with this xssfRow.
            prevRow = row;
            // 同一行是否有多个单元格，并取得处理单元格的原始信息
            while (iter.hasNext()) {
                // 处理上一个单元格
                if (lastCellHlp != null) {
                    this.dealWithCell(lastCellHlp, xssfRow, mergeCellIt);
                }
                temp_ce = iter.next();
                CellPosition cellPostion = this.getCellPosition(temp_ce);
                lastCellHlp = new CellHelper(temp_ce, cellPostion);
                // 此单元格与上个单元格不在同一行，开始处理新行各单元格
                if (cellPostion.getRow() != row) {
                    // Leaving a row moves the merge cursor to the next row, so spans that started
                    // here are filled for the following rows before the new row's cells.
                    mergeCellIt.setCurrentRow(row + 1);
                    row = cellPostion.getRow();
                    break;
                }
            }
        }
        // Whatever cell was fetched last has not been written yet. The rows up to its row are
        // created, and then it is written.
        if (lastCellHlp != null) {
            for (int i = prevRow; i < row; i++) {
                createRow(i);
            }
            // 最后一个单元格
            xssfRow = this.createRow(row);
            this.dealWithCell(lastCellHlp, xssfRow, mergeCellIt);
        }
    }

    /**
     * 根据隐藏行、列的集合值，计算真实行、列的值
     *
     * @param start  开始值
     * @param len    span
     * @param hidden 隐藏集合
     * @return [0], [1] : [0]处理后的开始值, [1]处理后的span
     */
    protected int[] dealWithHiddenCR(int start, int len, Set<Integer> hidden) {
        // Hidden indices are compared with the original coordinates. Each hidden index inside
        // [start, start+len) shortens the span by one, and each hidden index before start moves
        // the start back by one. A span of 0 or less means the whole range is hidden.
        int[] result = new int[2];
        result[0] = start;
        result[1] = len;

        int hv = 0;
        for (Iterator iter = hidden.iterator(); iter.hasNext(); ) {
            hv = ((Integer) iter.next()).intValue();
            if (hv >= start && hv < start + len) {
                result[1]--;
            } else if (hv < start) {
                result[0]--;
            }
        }

        return result;
    }

    /**
     * Cells whose rows or columns are all hidden produce nothing. Otherwise, every column the cell
     * spans gets a POI cell in this row. Only the first column receives the value, and the rest
     * receive the style alone. Example: real row 3, row span 2, column 1, column span 3. This
     * creates cells (3,1) through (3,3), merges rows 3..4 × columns 1..3, and queues that block so
     * row 4 gets filler cells.
     */
    private void dealWithCell(CellHelper cellHlp, Row xssfRow, MergeCellDynamicIterator mergeCellIt) {
        // 处理当前单元格
        // 真实位置
        int real_column = cellHlp.getRealPosition().getColumn();
        int real_row = cellHlp.getRealPosition().getRow();
        int real_colspan = cellHlp.getRealPosition().getColumnSpan();
        int real_rowspan = cellHlp.getRealPosition().getRowSpan();

        if (real_rowspan <= 0 || real_colspan <= 0) {
            // 表示是隐藏的行、列
        } else {
            // 表示没有隐藏的行、列，或者隐藏了，这样修正
            int end_column = real_column + real_colspan - 1;
            int end_row = real_row + real_rowspan - 1;
            // Page breaks are decided by the exporter from the cell's real start and end
            // coordinates.
            this.setColumnRowBreak(cellHlp.getCell(), new XssfSheetWrapper(xssfSheet), real_column, real_row, end_column, end_row);

            CellGUIAttr tempGUI = cellHlp.getCell().getCellGUIAttr();
            if (tempGUI == null) {
                tempGUI = CellGUIAttr.DEFAULT_CELLGUIATTR;
            }

            if (tempGUI.isPrintContent() || tempGUI.isPrintBackground()) {
                // 某个单元格的"打印内容"和"打印背景色"都不打印则此单元格直接丢弃
                Cell xssf_cell;
                // 开始处理单元格本身
                for (int real_columni = real_column, iend = real_column + real_colspan; real_columni < iend; real_columni++) {
                    xssf_cell = this.createCell(xssfRow, real_columni);
                    // createComment acts only when real_columni equals end_column, so a spanning
                    // cell's comment is anchored at its last column.
                    createComment(xssf_cell, real_row, real_columni, end_column);
                    // Within the outer check, this is false only when printContent is off and
                    // printBackground is on. In that case the first column, like the others, gets
                    // just the style.
                    if ((real_columni == real_column) && (tempGUI.isPrintContent() || !tempGUI.isPrintBackground())) {
                        // 只有第一个格子写入值
                        this.dealWithValue(cellHlp.getCell(), xssf_cell, tempGUI, real_column, real_row, real_colspan, real_rowspan);
                    } else {
                        xssf_cell.setCellStyle(exporter.createXSSFCellStyle(wb, cellHlp.getCell().getStyle()));
                    }
                }
                // 如果有合并行或列则需要进行合并处理
                if (real_rowspan > 1 || real_colspan > 1) {
                    CellRangeAddress region = new CellRangeAddress(real_row, (real_row + real_rowspan - 1), (short) real_column, (short) (real_column + real_colspan - 1));
                    xssfSheet.addMergedRegion(region);
                }

                // 如果有合并行则加入到要处理的列表中去
                if (real_rowspan > 1) {
                    // Only row spans are queued. Column spans are already fully covered by the
                    // loop above for this row.
                    mergeCellIt.addMergeCell(new MergeCellHelper(cellHlp, real_row, end_row, real_column, end_column));
                }
            }
        }
    }

    /**
     * Fills one continuation row of a row-spanning cell with styled, empty cells from its first to
     * its last column, so borders and background appear inside the merged block. The print-flag
     * rule matches dealWithCell.
     */
    private void dealWithMergeCell(MergeCellHelper mergeCellHlp, Row xssfRow) {
        CellElement cell = mergeCellHlp.getCell();
        int real_column = mergeCellHlp.getFirstCol();
        int end_column = mergeCellHlp.getLastCol();

        CellGUIAttr cellGUIAttr = cell.getCellGUIAttr();
        if (cellGUIAttr == null) {
            cellGUIAttr = CellGUIAttr.DEFAULT_CELLGUIATTR;
        }

        if (!cellGUIAttr.isPrintContent() && !cellGUIAttr.isPrintBackground()) {
            // 某个单元格的"打印内容"和"打印背景色"都不打印则此单元格直接丢弃
            return;
        }

        // 开始处理单元格本身
        for (int real_columni = real_column, iend = end_column + 1; real_columni < iend; real_columni++) {
            Cell xssf_cell = this.createCell(xssfRow, real_columni);
            xssf_cell.setCellStyle(exporter.createXSSFCellStyle(wb, cell.getStyle()));
        }
    }

    /**
     * The value is written before the style is applied, because setPOICellStyle inspects the cell
     * type and text that setPOICellValue produced.
     */
    private void dealWithValue(CellElement resultCell, Cell xssf_cell, CellGUIAttr cellGUIAttr, int real_column, int real_row,
                               int real_colspan, int real_rowspan) {
        // 处理格子的样式
        Style cellStyle = resultCell.getStyle();
        // 处理Excel内容
        Object value = exporter.evalCellValue(resultCell, eea.isExportHidedRow(), eea.isExportHidedColumn(),
                xssfCellList, new XssfCellWrapper(xssf_cell), cal, cellStyle, xssfCellFormulaList, cellGUIAttr, rowHeightList,
                columnWidthList, real_column, real_row, real_colspan, real_rowspan, new XssfWorkbookWrapper(wb));
        // 处理POI Cell的内容和样式
        CellStyle poiStyle = setPOICellValue(cellStyle, value, xssf_cell, real_row, real_column, real_rowspan, real_colspan);
        setPOICellStyle(xssf_cell, cellStyle, cellGUIAttr, value, poiStyle);
    }

    /**
     * A string cell whose text starts with "--" has its style rebuilt with a text format. With
     * printBackground off, the background is removed from the style. Otherwise, poiStyle is
     * applied unless the value is a Date or a Formula, since setPOICellValue already styled those.
     */
    protected void setPOICellStyle(Cell xssf_cell, Style cellStyle, CellGUIAttr cellGUIAttr, Object value, CellStyle poiStyle) {
        // 长数字字符串当作字符串处理的兼容代码
        if (xssf_cell.getCellType() == Cell.CELL_TYPE_STRING &&
                xssf_cell.getStringCellValue().startsWith("--")) {
            cellStyle = cellStyle.deriveFormat(TextFormat.getInstance());
            poiStyle = exporter.createXSSFCellStyle(wb, cellStyle);
        }
        if (!cellGUIAttr.isPrintBackground()) {
            Style tempS = cellStyle.deriveBackground(null);
            CellStyle style = exporter.createXSSFCellStyle(wb, tempS);
            xssf_cell.setCellStyle(style);
        } else {
            // 日期和公式的样式在设置值时已处理
            if (!(value instanceof Date)) {
                if (!(value instanceof Formula)) {
                    xssf_cell.setCellStyle(poiStyle);
                }
            }
        }
    }

    /**
     * Only the exact texts "=now()" and "=today()" (case-insensitive) become live Excel formulas,
     * with date-time and date formats respectively. Any other Formula just receives the cell
     * style.
     */
    private void dealDateFormula(Cell xssf_cell, Object value, SXSSFWorkbook wb, CellStyle poiCellStyle, Style style) {
        xssf_cell.setCellType(Cell.CELL_TYPE_FORMULA);
        String formula = ((Formula) value).getContent();
        if (formula.equalsIgnoreCase("=now()")) {
            xssf_cell.setCellFormula("now()");
            xssf_cell.setCellStyle(exporter.createXSSFCellStyle(wb, style.deriveFormat(DateUtils.DATETIMEFORMAT2)));
        } else if (formula.equalsIgnoreCase("=today()")) {
            xssf_cell.setCellFormula("today()");
            xssf_cell.setCellStyle(exporter.createXSSFCellStyle(wb, style.deriveFormat(DateUtils.DATEFORMAT2)));
        } else {
            xssf_cell.setCellStyle(poiCellStyle);
        }
    }

    /**
     * checkNumberFormat may convert the value to suit the cell format before the type dispatch.
     * Painters and images are drawn as a picture over the cell range, and the cell keeps no value.
     * The returned style is built from the original style, even when the Date branch derived a
     * default date format.
     */
    private CellStyle setPOICellValue(Style cellStyle, Object v, Cell xssf_cell, int realRow, int realColumn,
                                      int realRowSpan, int realColSpan) {
        Format format = cellStyle.getFormat();

        CellStyle style = exporter.createXSSFCellStyle(wb, cellStyle);

        Object newV = ExportUtils.checkNumberFormat(format, v);

        if (newV instanceof Formula) {
            dealDateFormula(xssf_cell, newV, wb, style, cellStyle);
        } else if (newV instanceof Number) {
            xssf_cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            xssf_cell.setCellValue(((Number) newV).doubleValue());
        } else if (newV instanceof Boolean) {
            xssf_cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
            xssf_cell.setCellValue((Boolean) newV);
        } else if (newV instanceof Painter || newV instanceof Image) {
            // 如果是Painter或者Image对象
            scalePic(realColumn, realRow, realColSpan, realRowSpan, newV, cellStyle);

        } else if (newV instanceof XSSFRichTextString) {
            // 经过脚本转换的
            xssf_cell.setCellType(Cell.CELL_TYPE_STRING);
            xssf_cell.setCellValue((XSSFRichTextString) newV);
        } else if (newV instanceof Date) {
            // A date with no cell format gets DateUtils.DATEFORMAT2. The style is applied here
            // because setPOICellStyle skips Date values.
            if (cellStyle.getFormat() == null) {
                // 如果格子本身没有格式就按照默认的日期格式进行导出
                cellStyle = cellStyle.deriveFormat(DateUtils.DATEFORMAT2);
            }
            CellStyle dateStyle = exporter.createXSSFCellStyle(wb, cellStyle);
            xssf_cell.setCellStyle(dateStyle);
            xssf_cell.setCellValue((Date) newV);
        } else {
            // 默认按照字符串处理
            evalStringCellValue(newV, format, xssf_cell);
        }
        return style;
    }

    /**
     * Without a format, strings and primitives are used as is; everything else goes through
     * Style.valueToText. Text that is null or empty leaves the cell blank.
     */
    private void evalStringCellValue(Object v, Format format, Cell lastCell) {
        String text = null;
        if (format == null && (v instanceof String || v instanceof Primitive)) {
            text = v.toString();
        } else {
            text = Style.valueToText(v, format);
        }

        if (text != null) {
            if (text.startsWith("=")) {
                // 是否以等号开头
                String f = text.substring(1);
                // The cell is recorded even though no formula is written here, so the two shared
                // lists stay aligned.
                xssfCellList.add(lastCell);
                // When hidden rows or hidden columns are dropped, a non-blank formula is rewritten
                // by the calculator, which holds ex_tool with the hidden sets. A null result or an
                // exception records FORMULA_ERROR. Otherwise, the raw text after "=" is stored.
                if ((!eea.isExportHidedRow() || !eea.isExportHidedColumn()) && StringUtils.isNotBlank(f)) {
                    try {
                        String value = cal.exStatement(null, f);
                        xssfCellFormulaList.add(value == null ? AbstractExcelExporter.FORMULA_ERROR : value);
                    } catch (Exception e) {
                        // 非法公式，则公式为#NAME?
                        xssfCellFormulaList.add(AbstractExcelExporter.FORMULA_ERROR);
                    }
                } else {
                    // 隐藏的行列后面置处理。
                    xssfCellFormulaList.add(f);
                }
            } else if (text.length() > 0) {
                // 非空字符串
                text = ExportUtils.replaceNewLineChar(text);
                // With a number format, text that parses as a double is stored as a number; for
                // example, "12.5" becomes numeric 12.5. Text such as "1,234" fails to parse and
                // falls through to a string cell.
                if (format instanceof NumberFormat) {// 数字格式
                    try {
                        lastCell.setCellValue(Double.parseDouble(text));
                        lastCell.setCellType(Cell.CELL_TYPE_NUMERIC);
                        return;
                    } catch (NumberFormatException e) {
                        // 无法解析为数字则按字符串处理
                    }
                }
                lastCell.setCellType(Cell.CELL_TYPE_STRING);
                lastCell.setCellValue(text);
            }
        }
    }

    /*
     * 将POI中的Cell加上图片
     */
    private void scalePic(int realColumn, int realRow, int realColSpan, int realRowSpan, Object o, Style style) {
        // 锚
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, (short) realColumn, realRow, (short) (realColumn + realColSpan), realRow + realRowSpan);

        // cell_w and cell_h are the pixel size of the whole spanned range. The scale c stays 1.0
        // except for an Image with layout value 2, where it is the smaller of the image-to-cell
        // width and height ratios. Example: a 50×40 image in a 100×80 range gives c = 0.5, so a
        // 50×40 bitmap is drawn and the picture is resized by 2.0.
        if (o != null) {
            anchor.setAnchorType(0);

            // 缩放值
            double c = 1.0;
            // 单元格像素值
            double cell_w = columnWidthList.getRangeValue(realColumn, realColumn + realColSpan).toPixI(AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION);
            double cell_h = rowHeightList.getRangeValue(realRow, realRow + realRowSpan).toPixI(AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION);
            // 自适应布局的图片按原始尺寸计算缩放值
            if (o instanceof Image && style.getImageLayout() == 2) {
                c = Math.min(((Image) o).getWidth(null) / cell_w, ((Image) o).getHeight(null) / cell_h);
            }

            int w = (int) (cell_w * c);
            int h = (int) (cell_h * c);
            // The bitmap is one pixel larger than the computed size. Content is painted offset by
            // the left and top border widths, into an area shrunk by the same amounts.
            BufferedImage image = CoreGraphHelper.createBufferedImage(w + 1, h + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.translate(style.getBorderLeftWidth(), style.getBorderTopWidth());
            //调用抽取到style里的paintContent方法
            Style.paintContent(g2d, o, style, w - style.getBorderLeftWidth(), h - style.getBorderTopWidth(), AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION);
            image.flush();
            g2d.dispose();
            try {
                int p = ExportUtils.loadPicture(image, new XssfWorkbookWrapper(wb));
                Picture picture = patriarch.createPicture(anchor, p);
                // 图片尺寸变化
                if (c != 1.0) {
                    // The resize factor 1/c is cut to two decimals; for example, c = 0.3 gives
                    // 3.33. A picture that fails to load is only logged, and the cell stays
                    // without it.
                    picture.resize((int) (1.0 / c * 100) / 100.0); // 保留两位小数
                }
            } catch (IOException e) {
                FRContext.getLogger().error(e.getMessage());
            }
        }
    }

    private void setColumnRowBreak(CellElement cell, POISheetAction xssfSheet,
                                   int start_column, int start_row, int end_column, int end_row) {
        exporter.setColumnRowBreak(cell, xssfSheet, start_column, start_row, end_column, end_row);
    }

    private Cell createCell(Row row, int row_column) {
        return row.createCell((short) row_column);
    }

    /**
     * Comments go only on the last column of a cell's span, and only when a comment map exists for
     * this reportIndex. The lookup key uses the real (hidden-adjusted) column and row. The comment
     * box starts at that cell and grows right and down. It adds column widths and row heights
     * until each sum passes its limit, then moves one step further, because the anchor's end is
     * exclusive. If no limit is reached, the box ends at the report's column or row count.
     */
    private void createComment(Cell lastCell, int real_row, int real_column, int end_column) {
        if (real_column != end_column || this.columnRowPostileMaps == null || this.columnRowPostileMaps[reportIndex] == null) {
            return;// 内容不是最后一个单元格则不建立批注
        }
        String postile = (String) this.columnRowPostileMaps[reportIndex].get(
                ColumnRow.valueOf(real_column, real_row));// 列，行
        if (postile == null) {
            return;
        }
        int i, j;
        long len;
        // 批注的宽度,最长为3in
        for (i = real_column, len = 0; i < report.getColumnCount(); i++) {
            len += report.getColumnWidth(i).getLen();
            if (len > 3048000) { // 3in
                i++;// xssf 表示不是包含关系，即[start,end)
                break;
            }
        }
        // 批注的高度,最高为5in
        for (j = real_row, len = 0; j < report.getRowCount(); j++) {
            len += report.getRowHeight(j).getLen();
            if (len > 4572000) {
                j++;
                break;
            }
        }
        // 锚
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, (short) end_column, real_row, (short) i, j);
        Comment comment = patr.createCellComment(anchor);
        comment.setString(new XSSFRichTextString(postile));
        comment.setAuthor("FineReport");
        lastCell.setCellComment(comment);
    }

    /**
     * Negative indices are clamped to 0. An existing row is returned unchanged, so the repeated
     * calls from exportCells and the span filling never replace a row. A zero or negative height
     * marks the row zero-height only when hidden rows are exported. Other heights are scaled by
     * the configured adjust factor and capped at Short.MAX_VALUE so the short cast cannot
     * overflow.
     */
    private Row createRow(int row) {
        row = Math.max(0, row);
        Row xssfRow = xssfSheet.getRow(row);
        if (xssfRow != null) {
            return xssfRow;
        }
        xssfRow = xssfSheet.createRow(row);
        if (rowHeightList.get(row).toFU() <= 0) {
            xssfRow.setZeroHeight(eea.isExportHidedRow());
        } else {
            // 可能行高大于Excel可以处理的最大高度，需要处理
            xssfRow.setHeight((short) Math.min(rowHeightList.get(row).toPTValue4Scale2() * CustomConfigManager.getInstance().getExcelAdjustHeight(), Short.MAX_VALUE));
        }
        return xssfRow;
    }

    /**
     * Each floating element is anchored at the location the exporter computes from the size lists.
     * A Formula is replaced by its result first. Images are laid out into a bitmap of the
     * element's pixel size. Chart painters are drawn over the background, with the border painted
     * on top. Every other value becomes a text box.
     */
    private void exportFloatElement() {
        FloatElement fe;
        for (Iterator it = report.floatIterator(); it.hasNext(); ) {
            fe = (FloatElement) it.next();
            Object v = fe.getValue();
            // 锚
            POIPictureLocation picLocation = exporter.getFloatElementLocation(fe, rowHeightList, columnWidthList, report, v);
            XSSFClientAnchor anchor = new XSSFClientAnchor(picLocation.getFirst_cell_x(), picLocation.getFirst_cell_y(), picLocation.getSecond_cell_x(),
                    picLocation.getSecond_cell_y(), picLocation.getFirst_cell_col(), picLocation.getFirst_cell_row(),
                    picLocation.getSecond_cell_col(), picLocation.getSecond_cell_row());
            Style style = fe.getStyle();
            if (style == null) {
                style = Style.DEFAULT_STYLE;
            }
            int w = (fe.getWidth().toPixI(AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION));
            int h = (fe.getHeight().toPixI(AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION));
            if (v instanceof Formula) {
                v = ((Formula) v).getResult();
            }
            if (v instanceof Image) {
                // 正常操作
                BufferedImage rgbImage = GraphHelper.createBufferedImageFromImageWithLayout((Image) v, w, h, style);
                this.dealWithBufferImage(v, anchor, rgbImage);
            } else if (v instanceof BaseChartPainter) {
                // 如果是chart
                BufferedImage image = CoreGraphHelper.createBufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D g2d = image.createGraphics();
                Style.paintBackground(g2d, style, w, h);
                ((BaseChartPainter) v).paint(g2d, w, h, AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION, style);
                Style.paintBorder(g2d, style, w, h);
                g2d.dispose();
                this.dealWithBufferImage(v, anchor, image);
            } else {
                // 如果就是一串字符串
                this.dealWithTextBox(v, anchor, style);
            }
        }

    }

    /**
     * Vertical alignment 3 maps to bottom anchoring and 1 maps to top; every other value is
     * centred.
     */
    private STTextAnchoringType.Enum changeVertAlignment(Style style) {
        int anchor = style.getVerticalAlignment();
        // 底端对齐
        if (anchor == 3) {
            return STTextAnchoringType.B;
        }
        // 顶端对齐
        if (anchor == 1) {
            return STTextAnchoringType.T;
        }

        return STTextAnchoringType.CTR;
    }

    /**
     * 如果是字符串
     */
    private void dealWithTextBox(Object o, XSSFClientAnchor anchor, Style style) {
        String strValue;
        strValue = Utils.objectToString(o);
        XSSFTextBox shape = patriarch.createTextbox(anchor);
        Color bckColor = Color.white;
        Background c = style.getBackground();
        if (c != null && c instanceof ColorBackground) {
            bckColor = ((ColorBackground) c).getColor();
        }
        // 根据样式设置文本的垂直对齐方式
        shape.getCTShape().getTxBody().getBodyPr().setAnchor(changeVertAlignment(style));
        if (bckColor != null) {
            shape.setFillColor(bckColor.getRed(), bckColor.getGreen(), bckColor.getBlue());
        }
        Color textC = style.getBorderLeftColor();
        shape.setLineStyleColor(textC.getRed(), textC.getGreen(), textC.getBlue());
        // 申明一个RichText
        XSSFRichTextString richTextStr = new XSSFRichTextString(strValue);
        // 将FINE的Font形式转换为XSSFFont形式
        XSSFFont font = this.createFont(style.getFRFont());
        if (style.getFRFont().getForeground() == Color.BLACK) {
            font.setColor(new XSSFColor(new Color(Color.BLACK.getRed(), Color.BLACK.getGreen(), Color.BLACK.getBlue() + 1)));
        }
        // 应用字体
        richTextStr.applyFont(font);
        shape.setText(richTextStr);
    }

    private XSSFFont createFont(Font font) {
        return exporter.createFont(wb, font);
    }

    private void dealWithBufferImage(Object v, ClientAnchor anchor, BufferedImage image) {
        ExportUtils.dealWithBufferImage(v, new XssfClientAnchorWrapper(anchor), new XssfPatriarchWrapper(patriarch), image, new XssfWorkbookWrapper(wb));
    }

    /**
     * Runs after initHiddenSet and before exportCells, so formula rewriting in evalStringCellValue
     * sees the hidden rows and columns and the report through the calculator attribute.
     */
    private void setAttr4ECReportSIL() {
        cal.setAttribute(ExTool.TAG, ex_tool);
        ex_tool.setRowHiddenList(hiddenRowList);
        ex_tool.setColHiddenList(hiddenColList);
        ex_tool.setReport((Report) report);
        ex_tool.setHhMap(null);
    }


    /**
     * Covers columns 0 through the column count inclusive, using indices into the list with hidden
     * columns removed. A zero or negative width hides the column only when hidden columns are
     * exported. Other widths are pixels times the adjust factor, capped at MAX_COLUMN_WIDTH; for
     * example, 100 pixels with factor 30 gives 3000.
     */
    private void setColumnWidth() {
        int cc = report.getColumnCount();
        for (int i = 0; i <= cc; i++) {
            if (columnWidthList.get(i).toFU() <= 0) {
                xssfSheet.setColumnHidden((short) i, eea.isExportHidedColumn());
            } else {
                int appropriateWidth = Math.min((int) (columnWidthList.get(i).toPixD(AbstractExcelExporter.EXCEL_EXPORT_RESOLUTION) * CustomConfigManager.getInstance().getExcelAdjustWidth()), MAX_COLUMN_WIDTH);
                xssfSheet.setColumnWidth((short) i, appropriateWidth);
            }
        }
    }

    /**
     * Each hidden index before the freeze position moves the split back by one. Example: freeze at
     * column 4 with hidden columns {1, 5} gives a column split of 3.
     */
    private void setFreeze() {
        if (report.getReportPageAttr() == null || report.getReportPageAttr().getFreezeColumnRow() == null) {
            return;
        }
        ColumnRow columnRow = report.getReportPageAttr().getFreezeColumnRow();
        int colsplit = columnRow.getColumn();
        int rowsplit = columnRow.getRow();
        for (int i = 0; i < columnRow.getColumn(); i++) {
            if (hiddenColList.contains(i)) {
                colsplit--;
            }
        }
        for (int i = 0; i < columnRow.getRow(); i++) {
            if (hiddenRowList.contains(i)) {
                rowsplit--;
            }
        }
        xssfSheet.createFreezePane(colsplit, rowsplit);
    }

    /**
     * Walking from the end lets entries be removed without shifting the indices still to be
     * checked. Example: heights [10, 0, 12, 0] give hidden rows {1, 3} and a list of [10, 12].
     * Nothing is removed when hidden rows or columns are exported.
     */
    private void initHiddenSet() {
        // 处理隐藏行、列在非导出隐藏时
        if (!eea.isExportHidedRow()) {
            for (int row = rowHeightList.size() - 1; row >= 0; row--) {
                if (rowHeightList.get(row).equal_zero()) { // hidden
                    hiddenRowList.add(row);
                    rowHeightList.remove(row);
                }
            }
        }
        if (!eea.isExportHidedColumn()) {
            for (int column = columnWidthList.size() - 1; column >= 0; column--) {
                if (columnWidthList.get(column).equal_zero()) { // hidden
                    hiddenColList.add(column);
                    columnWidthList.remove(column);
                }
            }
        }
    }
}
