/*
 * Writes a result book as an xlsx file through POI's SXSSFWorkbook, reusing Excel2007Exporter's
 * styles, fonts and formula handling. export clears the style and font caches, builds the
 * workbook, and innerExportReports cuts each report into blocks within the xlsx row and column
 * limits and hands each block to a StreamExcelReportExporter as its own sheet. Formula cells and
 * their texts are gathered in two parallel lists while the sheets are built, and each formula is
 * set afterwards. The workbook is then written and its temporary files removed.
 */
package com.fr.io.exporter.excel.stream;

import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.base.Style;
import com.fr.general.Inter;
import com.fr.io.attr.ExcelExportAttr;
import com.fr.io.attr.ReportExportAttr;
import com.fr.io.core.ExcelExporterReport;
import com.fr.io.exporter.Excel2007Exporter;
import com.fr.io.exporter.POIPictureLocation;
import com.fr.io.exporter.poi.wrapper.POICellAction;
import com.fr.io.exporter.poi.wrapper.POISheetAction;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.io.exporter.poi.wrapper.XssfCellWrapper;
import com.fr.io.exporter.poi.wrapper.XssfWorkbookWrapper;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.script.Calculator;
import com.fr.stable.ExportConstants;
import com.fr.stable.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

import java.awt.Font;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports a result book as xlsx through POI's streaming workbook: each sheet is written by a
 * StreamExcelReportExporter. The rows stay in the workbook until it is written, because the
 * formulas are set after every sheet is built.
 */
public class StreamExcel2007Exporter<T> extends Excel2007Exporter<T> {

    public StreamExcel2007Exporter(List paperSettingList) {
        super(paperSettingList);
    }

    @Override
    public void export(OutputStream out, ResultWorkBook workbook, boolean isReleaseProvider) throws Exception {
        // A null book is refused before any shared state is reset.
        if (workbook == null) {
            throw new Exception("Report can not be null!");
        }
        // The caches belong to the previous workbook; POI styles and fonts cannot be reused in a
        // new workbook, so they are cleared first.
        defaultXSSFCellStyle = null;
        hssfFontHash.clear();
        hssfCellStyleHash.clear();
        // A window of -1 is SXSSF's unlimited setting: no row is flushed to temporary files before
        // write, so the queued formula cells can still be edited.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        setDefaultFont(new XssfWorkbookWrapper(wb));
        // Parallel lists: entry i of formulaTexts is the formula for the cell at entry i of
        // formulaCells, and evalFormulaValue always adds to both together.
        List formulaCells = new ArrayList();
        List formulaTexts = new ArrayList();
        exportBook(workbook, new XssfWorkbookWrapper(wb), formulaCells, formulaTexts, new ArrayList<Report>(), isReleaseProvider);
        // POI parses a formula against the workbook when it is set, so a formula naming another
        // sheet needs that sheet to exist; hence this pass runs only after exportBook.
        for (int i = 0; i < formulaCells.size(); i++) {
            dealWithFormula(new XssfCellWrapper((Cell) formulaCells.get(i)), (String) formulaTexts.get(i));
        }
        // The xlsx is written without a password; a password on the book is only reported in the
        // log.
        if (StringUtils.isNotEmpty(getPassword(workbook))) {
            FRContext.getLogger().error(Inter.getLocText("FR-Engine_Excel2007-not-support-pwd"));
        }
        // dispose in finally removes SXSSF's temporary files even when writing fails.
        try {
            wb.write(out);
        } finally {
            wb.dispose();
        }
        // out is flushed but not closed; the caller owns the stream.
        out.flush();
    }

    /**
     * Splits the report into blocks within the xlsx limits, one sheet each.
     */
    @Override
    protected void innerExportReports(ResultECReport report, ResultWorkBook workbook, POIWorkbookAction workbookAction,
                                      List formulaCells, List<String> formulaTexts, List<Report> reports, int reportIndex) {
        int columnCount = report.getColumnCount();
        int rowCount = report.getRowCount();
        // Numbers the blocks in the order made: the first keeps the report name, later ones get
        // "_2", "_3" and so on.
        int part = 1;
        // Column bands are the outer loop, so blocks run down each band first; a report twice the
        // row limit and within the column limit gives two sheets, Name and Name_2, and a report
        // with no rows or no columns gives none.
        for (int column = 0; column < columnCount; column += ExportConstants.MAX_COLS_2007) {
            for (int row = 0; row < rowCount; row += ExportConstants.MAX_ROWS_2007) {
                // A failing block is logged and skipped, and part still advances, so later sheet
                // names keep their numbers.
                try {
                    // Each block starts at its column and row and takes the limit, or only what
                    // remains for the last one (the Math.min).
                    innerExportReport(new ExcelExporterReport(report, column, row,
                                    Math.min(columnCount - column, ExportConstants.MAX_COLS_2007), Math.min(rowCount - row, ExportConstants.MAX_ROWS_2007)),
                            workbook.getReportExportAttr(), workbook.getReportName(reportIndex) + (part == 1 ? StringUtils.EMPTY : "_" + part),
                            (SXSSFWorkbook) workbookAction.getWorkbook(), formulaCells, formulaTexts, reportIndex);
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage());
                }
                part++;
            }
        }
    }

    protected void innerExportReport(Report report, ReportExportAttr attr, String sheetName, SXSSFWorkbook wb,
                                     List formulaCells, List formulaTexts, int reportIndex) throws Exception {
        // A missing export attribute falls back to a default ExcelExportAttr.
        ExcelExportAttr excelAttr = attr == null ? new ExcelExportAttr() : attr.getExcelExportAttr();
        // The sheet exporter gets the shared formula lists, so its formula cells join the single
        // pass in export, and this exporter for the re-declared methods below.
        new StreamExcelReportExporter((ElementCase) report, sheetName, wb, formulaCells, formulaTexts, excelAttr,
                reportIndex, paperSettingList, columnRowPostileMaps, this).export();
    }

    /**
     * Re-declared for StreamExcelReportExporter: the cell style of Excel2007Exporter.
     */
    @Override
    protected XSSFCellStyle createXSSFCellStyle(Workbook wb, Style style) {
        return super.createXSSFCellStyle(wb, style);
    }

    /**
     * Re-declared for StreamExcelReportExporter: the font of Excel2007Exporter.
     */
    @Override
    protected XSSFFont createFont(Workbook wb, Font font) {
        return super.createFont(wb, font);
    }

    /**
     * The pattern is looked up in the workbook's own format table; POI adds an unknown pattern and
     * returns its new index.
     */
    @Override
    protected short getFormat(POIWorkbookAction workbookAction, String pattern) {
        return ((Workbook) workbookAction.getWorkbook()).createDataFormat().getFormat(pattern);
    }

    /**
     * A formula kept in the result is queued for its cell (its references past the hidden rows and
     * columns); any other formula gives its value.
     */
    @Override
    protected Object evalFormulaValue(Object o, boolean exportHidedRow, boolean exportHidedColumn, List formulaCells,
                                      POICellAction poiCell, Calculator calculator, List formulaTexts) {
        Formula formula = (Formula) o;
        // Formulas not kept in the result, and those that are not ResultFormula, are written as
        // their computed value.
        if (!formula.isReserveInResult() || !(formula instanceof ResultFormula)) {
            return formula.getResult();
        }
        // References need rewriting only when hidden rows or columns are left out, that is when
        // either export flag is false.
        boolean needCalculate = !exportHidedRow || !exportHidedColumn;
        String text = dealWithSumFormula(formula.getContent(), o, formula, needCalculate);
        // A null text queues nothing for this cell.
        if (text != null) {
            // POI takes formulas without the leading '=', so "=SUM(A1:A3)" becomes "SUM(A1:A3)".
            text = text.startsWith("=") ? text.substring(1) : text;
            formulaCells.add(poiCell.getCell());
            // A null result or an exception from exStatement queues FORMULA_ERROR, so each queued
            // cell still gets exactly one text.
            if (needCalculate && StringUtils.isNotBlank(text)) {
                try {
                    String result = calculator.exStatement(null, text);
                    formulaTexts.add(result == null ? FORMULA_ERROR : result);
                } catch (Exception e) {
                    formulaTexts.add(FORMULA_ERROR);
                }
            } else {
                // Blank texts, or ones with no hidden cells to skip, are queued as they stand.
                formulaTexts.add(text);
            }
        }
        // The formula object itself is returned; its cell gets the formula text only in the pass
        // at the end of export.
        return o;
    }

    /**
     * Gives the anchor of a floating element from the row heights and column widths, by the
     * inherited locateFloatElementInExcel with the same arguments.
     */
    protected POIPictureLocation getFloatElementLocation(FloatElement element, DynamicUnitList rowHeights, DynamicUnitList colWidths,
                                                         ElementCase report, Object value) {
        return locateFloatElementInExcel(element, rowHeights, colWidths, report, value);
    }

    @Override
    protected Object evalCellValue(CellElement cellElement, boolean exportHidedRow, boolean exportHidedColumn, List formulaCells,
                                   POICellAction cell, Calculator calculator, Style style, List formulaTexts, CellGUIAttr guiAttr,
                                   DynamicUnitList rowHeights, DynamicUnitList colWidths, int column, int row, int columnSpan,
                                   int rowSpan, POIWorkbookAction book) {
        // Passes every argument unchanged to Excel2007Exporter.
        return super.evalCellValue(cellElement, exportHidedRow, exportHidedColumn, formulaCells, cell, calculator, style,
                formulaTexts, guiAttr, rowHeights, colWidths, column, row, columnSpan, rowSpan, book);
    }

    @Override
    protected void setColumnRowBreak(CellElement cell, POISheetAction sheet, int column, int row, int lastColumn, int lastRow) {
        // Passes unchanged to Excel2007Exporter.
        super.setColumnRowBreak(cell, sheet, column, row, lastColumn, lastRow);
    }
}
