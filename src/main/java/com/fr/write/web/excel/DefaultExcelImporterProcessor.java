/*
 * Builds a TemplateWorkBook from an uploaded Excel stream. Any name not ending in ".xlsx" is
 * passed whole to ExcelReportImporter. Otherwise POI reads the stream, and each sheet becomes a
 * child report of one TemplateBookAdapter under the sheet's name. Rows are walked in order: each
 * row sets its report row height, and each of its cells goes through importCell. importCell sets
 * the column width, resolves merged regions, reads the value through valueOf and converts the
 * style through styleOf. processImportCellValue hands every value back unchanged.
 */
package com.fr.write.web.excel;

import com.fr.base.CustomConfigManager;
import com.fr.base.Formula;
import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.general.FRFont;
import com.fr.io.importer.ExcelReportImporter;
import com.fr.io.importer.TemplateBookAdapter;
import com.fr.main.TemplateWorkBook;
import com.fr.report.cell.DynamicAttrElem;
import com.fr.report.fun.ExcelImportProcessor;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.stable.unit.OLDPIX;
import com.fr.stable.unit.PT;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.awt.Color;
import java.io.InputStream;
import java.util.Map;

/**
 * The Excel import used when no plugin is registered: an .xls goes through ExcelReportImporter,
 * an .xlsx (the name given in lower case) is read here the same way (sheets, merged cells, values, styles, column widths and row
 * heights); imported values are kept as they are.
 */
public class DefaultExcelImporterProcessor implements ExcelImportProcessor {

	public TemplateWorkBook generateWorkBookByStream(InputStream in, String fileName, Map<String, Object> cols2CtColMap) throws Exception {
		// The test is case-sensitive, so "data.XLSX" takes the ExcelReportImporter path. A null
		// fileName throws NullPointerException here.
		if (!fileName.endsWith(".xlsx")) {
			return new ExcelReportImporter().generateWorkBookByStream(in, cols2CtColMap);
		}
		XSSFWorkbook xwb = new XSSFWorkbook(in);
		TemplateBookAdapter book = new TemplateBookAdapter();
		for (int i = 0; i < xwb.getNumberOfSheets(); i++) {
			ECReport report = book.getChildReportInstance(xwb.getSheetName(i));
			XSSFSheet sheet = xwb.getSheetAt(i);
			// POI's row iterator visits only rows that exist in the file, so rows without a record
			// keep their default height.
			for (Row row : sheet) {
				// POI gives the row height in twentieths of a point; it is divided by the
				// configured adjustment before being wrapped as PT.
				report.setRowHeight(row.getRowNum(), new PT(row.getHeight() / CustomConfigManager.getInstance().getExcelAdjustHeight()));
				// Only cells present in the file are visited; a cell with no record makes no
				// element.
				for (Cell cell : row) {
					importCell(book, report, sheet, cell);
				}
			}
		}
		return (TemplateWorkBook) book.getBookInstance();
	}

	public Object processImportCellValue(DynamicAttrElem cell, Object value, Report report) {
		return value;
	}

	private static void importCell(TemplateBookAdapter book, ECReport report, XSSFSheet sheet, Cell cell) {
		int column = cell.getColumnIndex();
		int row = cell.getRowIndex();
		// The width is set again for every cell of a column. Columns holding no cell never get a
		// width from the sheet.
		report.setColumnWidth(column, new OLDPIX(sheet.getColumnWidth(column) / CustomConfigManager.getInstance().getExcelAdjustWidth()));
		int columnSpan = 1;
		int rowSpan = 1;
		// Only the origin of a merged region makes a cell, spanning the region.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			// The first region that contains the cell decides; the loop runs once per cell over
			// every region.
			if (region.isInRange(row, column)) {
				// A cell inside a region but not at its top-left corner is dropped, along with its
				// value and style.
				if (region.getFirstColumn() != column || region.getFirstRow() != row) {
					return;
				}
				// Example: region B2:D3 with its origin at column 1, row 1 gives columnSpan = 3 -
				// 1 + 1 = 3 and rowSpan = 2 - 1 + 1 = 2.
				columnSpan = region.getLastColumn() - column + 1;
				rowSpan = region.getLastRow() - row + 1;
				break;
			}
		}
		// The cast holds because the workbook is an XSSFWorkbook.
		book.addNewCellElement(report, column, row, columnSpan, rowSpan, valueOf(cell))
				.setStyle(styleOf((XSSFCellStyle) cell.getCellStyle()));
	}

	/** As ExcelUtils.getHSSFCellValue reads an .xls cell. */
	private static Object valueOf(Cell cell) {
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue();
			}
			double d = cell.getNumericCellValue();
			// A whole number becomes an Integer: 3.0 gives 3, while 2.5 stays a Double. 3e10 casts
			// to Integer.MAX_VALUE, which differs from it, so it also stays a Double.
			return d == (int) d ? (Object) Integer.valueOf((int) d) : (Object) Double.valueOf(d);
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_FORMULA:
			// The formula text is kept rather than its cached result: "SUM(A1:A2)" becomes
			// "=SUM(A1:A2)".
			return new Formula("=" + cell.getCellFormula());
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		// Blank, error and any other cell types give null.
		default:
			return null;
		}
	}

	/** The number format, font, fill, alignment, wrapping and border lines, by the .xls rules. */
	private static Style styleOf(XSSFCellStyle cs) {
		// Starts from the default style with the cell's number format applied; every later step
		// derives a new Style from this one.
		Style style = ExcelReportImporter.format(cs.getDataFormatString(), Style.DEFAULT_STYLE);
		XSSFFont font = cs.getFont();
		// Bold and italic combine as bits, so a bold italic font gets BOLD | ITALIC.
		int fontStyle = (font.getBold() ? java.awt.Font.BOLD : 0) | (font.getItalic() ? java.awt.Font.ITALIC : 0);
		FRFont frFont = FRFont.getInstance(font.getFontName(), fontStyle, font.getFontHeightInPoints());
		// The foreground is changed only when colorOf finds an explicit RGB.
		Color color = colorOf(font.getXSSFColor());
		if (color != null) {
			frFont = frFont.applyForeground(color);
		}
		// Every underline kind other than none maps to 1.
		frFont = frFont.applyStrikethrough(font.getStrikeout()).applyUnderline(font.getUnderline() == Font.U_NONE ? 0 : 1);
		style = style.deriveFRFont(frFont);
		Color fill = colorOf(cs.getFillForegroundXSSFColor());
		if (fill != null) {
			style = style.deriveBackground(ColorBackground.getInstance(fill));
		}
		style = ExcelReportImporter.applyAlignStyle(cs.getAlignment(), cs.getVerticalAlignment(), style);
		// Wrapping maps to text style 0, and no wrapping to 1. Border line styles come from the
		// cell, while the border colours are kept from the style built so far.
		return style.deriveTextStyle(cs.getWrapText() ? 0 : 1).deriveBorder(
				ExcelReportImporter.getBorderStyle(cs.getBorderTop()), style.getBorderTopColor(),
				ExcelReportImporter.getBorderStyle(cs.getBorderBottom()), style.getBorderBottomColor(),
				ExcelReportImporter.getBorderStyle(cs.getBorderLeft()), style.getBorderLeftColor(),
				ExcelReportImporter.getBorderStyle(cs.getBorderRight()), style.getBorderRightColor());
	}

	private static Color colorOf(XSSFColor color) {
		// A missing or automatic colour gives null, so callers keep the default font colour or
		// background.
		byte[] rgb = color == null || color.isAuto() ? null : color.getRgb();
		// Masking turns signed bytes into the range 0 to 255; byte -1 becomes 255.
		return rgb == null ? null : new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
	}
}
