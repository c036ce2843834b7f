/*
 * Turns Excel binary (HSSF) workbooks into report templates, and writes the values of an
 * Excel-derived book into a fill-in form book. On the template path, generate opens the stream
 * with POI and collects every anchored picture once. For each sheet it then copies page settings,
 * walks the rows to create cells with values, spans and styles, and places the pictures anchored
 * on that sheet. On the import path, importExcel2Book pairs reports by index and maps cells one to
 * one when the sizes agree; otherwise it finds the expanding (uncertain) cells, matches their
 * titles against Excel lines, and grows or shrinks the expansion to fit the data. The per-report
 * lists of written cells are shared through an array, so presentation values are computed only
 * after every report has been recalculated, and cells are shrunk to fit at the end.
 */
package com.fr.io.importer;

import com.fr.base.BaseUtils;
import com.fr.base.CoreDecimalFormat;
import com.fr.base.CustomConfigManager;
import com.fr.base.ExcelUtils;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.Margin;
import com.fr.base.ResultFormula;
import com.fr.base.Style;
import com.fr.base.TextFormat;
import com.fr.base.Utils;
import com.fr.base.background.ColorBackground;
import com.fr.cache.Attachment;
import com.fr.data.TableDataSource;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRFont;
import com.fr.general.Inter;
import com.fr.main.FineBook;
import com.fr.main.TemplateWorkBook;
import com.fr.main.impl.WorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.page.PaperSettingProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DynamicAttrElem;
import com.fr.report.cell.WidgetAttrElem;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.namespace.SimpleCellValueNameSpace;
import com.fr.report.fun.ExcelImportProcessor;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.WriteECReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.Constants;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.unit.INCH;
import com.fr.stable.unit.OLDPIX;
import com.fr.stable.unit.PT;
import com.fr.stable.xml.FRFile;
import com.fr.third.org.apache.poi.ddf.EscherClientAnchorRecord;
import com.fr.third.org.apache.poi.ddf.EscherRecord;
import com.fr.third.org.apache.poi.ddf.EscherSpRecord;
import com.fr.third.org.apache.poi.hssf.record.EscherAggregate;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCell;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFCellStyle;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFFont;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPalette;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPictureData;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFRow;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import com.fr.third.org.apache.poi.hssf.util.HSSFColor;
import com.fr.third.org.apache.poi.hssf.util.Region;
import com.fr.third.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import com.fr.web.core.task.TaskStatus;
import com.fr.write.WriteException;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Only static fields exist, so the instance methods keep all their state in arguments and locals.
 */
public class ExcelReportImporter {


	/**
	 * Columns whose Excel width equals this value keep the report's own width, and every other
	 * width is converted.
	 */
	public static int DEFAULT_EXCEL_CELL_WIDTH = 8;

	private static final int EXCEL_IMPORT_UC_MAPPING_ERR_SIZE = 0;

	public static int KILO = 1023;

	public static int FULL_COLOR = 256;

	/**
	 * A cell whose rotation equals this value is rendered as vertical text with zero rotation, not
	 * as rotated text.
	 */
	private static final int VERTICALROTATION = -165;

	public ExcelReportImporter() {

	}

	/**
	 * Uses an empty parameter map, so no progress status is found and null is passed to the
	 * progress updates.
	 */
	public WorkBook generateWorkBookByStream(InputStream is) throws Exception {
		return generateWorkBookByStream(is, new HashMap());
	}

	/**
	 * The result is cast to WorkBook, so this works only when the adapter's book instance is a
	 * WorkBook.
	 */
	public WorkBook generateWorkBookByStream(InputStream inputStream, Map<String, Object> parameterMap) throws Exception {
		return (WorkBook) generate(inputStream, new TemplateBookAdapter(), parameterMap);
	}

	/**
	 * Pictures are gathered once for the whole workbook before the sheet loop, because each one
	 * records its own sheet and dealWithImage keeps only those on the current sheet. The input
	 * stream is closed only after every sheet has been read.
	 */
	private FineBook generate(InputStream in, TemplateBookAdapter book, Map<String, Object> parameterMap) throws Exception {
		// 读取XLS格式的文件
		POIFSFileSystem fs = null;
		try {
			// A read failure is rethrown as a new IOException that carries only the localized
			// message.
			fs = new POIFSFileSystem(in);
		} catch (IOException e) {
			throw new IOException(Inter.getLocText("FR-Engine-NS_exception_readExcelError"));
		}
		HSSFWorkbook xwb = new HSSFWorkbook(fs);
		ECReport report;
		HSSFSheet sheet;

		FineBook fb = book.getBookInstance();
		List<ExcelPicture> pictures = getAllPictures(xwb);
		int sheetCount = xwb.getNumberOfSheets();

		TaskStatus taskStatus = (TaskStatus) parameterMap.get(TaskStatus.PARAMETER_KEY);
		// The phase code 2 is used both here, where the total is set to the sheet count, and
		// inside the loop, where the current sheet index is reported.
		TaskStatus.update(taskStatus, (short) 2, true, sheetCount);
		for (int i = 0; i < sheetCount; i++) {
			TaskStatus.update(taskStatus, (short) 2, false, i);
			sheet = xwb.getSheetAt(i);
			report = book.getChildReportInstance(xwb.getSheetName(i));
			// 应用excel的页面与纸张设置
			applyReportSetting(report, sheet);
			traverseByRows(report, xwb, sheet, book, pictures, taskStatus);
			// Pictures are added after the cell walk, as values of their top-left anchor cells.
			dealWithImage(sheet, report, book, pictures);
		}
		in.close();
		return fb;
	}

	/**
	 * HSSF header, footer and page margins are in inches, so each is wrapped in INCH as it is.
	 * Landscape maps to orientation 1 and portrait to 0, and left-to-right page order maps to 1.
	 */
	private void applyReportSetting(ECReport report, HSSFSheet sheet) {
		ReportSettingsProvider settings = report.getReportSettings();
		PaperSettingProvider paperSetting = settings.getPaperSetting();

		HSSFPrintSetup setup = sheet.getPrintSetup();
		settings.setHeaderHeight(new INCH((float) setup.getHeaderMargin()));
		settings.setFooterHeight(new INCH((float) setup.getFooterMargin()));
		paperSetting.setOrientation(setup.getLandscape() ? 1 : 0);
		settings.setPageOrder(setup.getLeftToRight() ? 1 : 0);

		applyMargin(paperSetting, sheet);
	}

	/**
	 * Reads each of the four sheet margins through its HSSFSheet constant and stores it on the
	 * paper setting's margin object.
	 */
	private void applyMargin(PaperSettingProvider paperSetting, HSSFSheet fs) {
		Margin margin = paperSetting.getMargin();
		margin.setTop(new INCH((float) fs.getMargin(HSSFSheet.TopMargin)));
		margin.setLeft(new INCH((float) fs.getMargin(HSSFSheet.LeftMargin)));
		margin.setBottom(new INCH((float) fs.getMargin(HSSFSheet.BottomMargin)));
		margin.setRight(new INCH((float) fs.getMargin(HSSFSheet.RightMargin)));
	}

	/**
	 * Each stored Excel row sets its row height and the widths of the columns it covers, then adds
	 * one cell element for each non-null cell that is not hidden under a merge. Example: a region
	 * over columns 1 to 3 and rows 1 to 2 creates a single element at (1,1) with column span 3 and
	 * row span 2, and the cells (2,1), (3,1), (1,2) and so on are skipped.
	 */
	private void traverseByRows(ECReport report, HSSFWorkbook xwb, HSSFSheet sheet, TemplateBookAdapter book,
			List<ExcelPicture> pictures, Object taskStatus) {
		// Progress counts from zero in j while i is the sheet row index. For rows 3 to 10 the
		// total is 7 and j runs from 0 to 7.
		int maxRow = sheet.getLastRowNum();
		int minRow = sheet.getFirstRowNum();
		if (taskStatus != null) {
			((TaskStatus) taskStatus).setTotalRows(maxRow - minRow);
		}
		int j = 0;
		for (int i = minRow; i <= maxRow; i++, j++) {
			if (taskStatus != null) {
				((TaskStatus) taskStatus).setCurrentRow(j);
			}
			HSSFRow row = sheet.getRow(i);
			// A row that was never written in the file gets no height, no cells and no column
			// widths from this pass.
			if (row == null) {
				continue;
			}
			// POI gives the row height in twentieths of a point, and the configured divisor turns
			// it into points. For example, a height of 300 with a divisor of 20 gives 15pt.
			report.setRowHeight(i, new PT(row.getHeight() / CustomConfigManager.getInstance().getExcelAdjustHeight()));

			short maxColumn = row.getLastCellNum();
			// getFirstCellNum can be negative for a row with no cells, so the start is clamped to
			// 0. Column indexes with no cell return null below and are skipped, though their
			// widths are still set.
			for (int k = Math.max(0, row.getFirstCellNum()); k <= maxColumn; k++) {
				// The width is set again for each row that reaches this column, and the value is
				// the same every time. The quotient is cast to short, so the fraction is dropped.
				if (sheet.getColumnWidth((short) k) != DEFAULT_EXCEL_CELL_WIDTH) {
					// excel与cpt的列宽单位不同，按配置的比例换算
					report.setColumnWidth(k, new OLDPIX(
							(short) (sheet.getColumnWidth((short) k) / CustomConfigManager.getInstance()
									.getExcelAdjustWidth())));

				}

				HSSFCell cell = row.getCell((short) k);
				if (cell != null && !isHiddenMergedCell(sheet, k, i)) {
					int[] columnRows = getMergetColumnRow(sheet, k, i);
					int columnSpan = 1;
					int rowSpan = 1;
					// An unmerged cell gets an empty array, so both spans stay 1.
					if (columnRows != null && columnRows.length > 0) {
						columnSpan = columnRows[0];
						rowSpan = columnRows[1];
					}
					// The value is converted by ExcelUtils.getHSSFCellValue before the element is
					// added.
					CellElement ce = book.addNewCellElement(report, k, i, columnSpan, rowSpan,
							ExcelUtils.getHSSFCellValue(cell));
					int[] toColumnRows = getMergetColumnRowTo(sheet, k, i);
					// Top and left borders come from the origin cell, bottom and right from the
					// region's bottom-right cell, or from the origin when that cell was never written.
					ce.setStyle(createStyle(xwb, 
							cell, // 父格
							sheet.getRow(toColumnRows[1]) == null ? null : sheet.getRow(toColumnRows[1]).getCell((short) toColumnRows[0])));// 合并区域右下角的格子

				}

			}
		}
	}

	/**
	 * Runs once per sheet over the pictures of the whole workbook. An IOException while decoding
	 * an image is logged at info level and stops the remaining pictures of this sheet.
	 */
	private void dealWithImage(HSSFSheet sheet, ECReport report, TemplateBookAdapter book, List<ExcelPicture> pictures) {
		try {
			for (int i = 0; i < pictures.size(); i++) {
				ExcelPicture picture = pictures.get(i);
				ColumnRow leftCoord = picture.getLeftTopColumnRow();
				// An anchor of -1 on either axis means no cell position could be resolved, and
				// that picture is skipped.
				if (shouldSetImageToCellValue(sheet, report, picture, leftCoord)) {
					BufferedImage image = BaseUtils.readImage(new ByteArrayInputStream(picture.getData()));
					book.addNewCellElement(report, leftCoord.column, leftCoord.row, 1, 1, image);
				}
			}
		} catch (IOException e) {
			FRContext.getLogger().info(e.getMessage());
		}
	}

	private boolean shouldSetImageToCellValue(HSSFSheet sheet, ECReport report, ExcelPicture picture, ColumnRow leftCoord) {
		return ComparatorUtils.equals(sheet, picture.getSheet()) && (leftCoord != null && leftCoord.column != -1 && leftCoord.row != -1);
	}

	/**
	 * The first merged region that contains the cell decides. The result is true only when the
	 * cell lies inside a region and is not its top-left corner. Every region is scanned on each
	 * call.
	 */
	private boolean isHiddenMergedCell(HSSFSheet sheet, int k, int i) {
		int num = sheet.getNumMergedRegions();
		for (int j = 0; j < num; j++) {
			Region rt = sheet.getMergedRegionAt(j);
			boolean inMergedRegion = columnRowInRegion(rt, k, i);
			if (inMergedRegion) {
				return rt.getColumnFrom() != k || rt.getRowFrom() != i;
			}
		}
		return false;
	}

	/**
	 * Both bounds are inclusive on both axes.
	 */
	private boolean columnRowInRegion(Region rt, int k, int i) {
		return rt.getColumnFrom() <= k && rt.getColumnTo() >= k
				&& rt.getRowFrom() <= i && rt.getRowTo() >= i;
	}

	/**
	 * Returns {columnSpan, rowSpan} of the first region that contains the cell, for example {3, 2}
	 * for columns 1 to 3 and rows 1 to 2. It returns an empty array when no region contains the
	 * cell.
	 */
	private int[] getMergetColumnRow(HSSFSheet sheet, int k, int i) {
		int s = sheet.getNumMergedRegions();
		for (int j = 0; j < s; j++) {
			Region rt = sheet.getMergedRegionAt(j);
			if (columnRowInRegion(rt, k, i)) {
				int colSize = rt.getColumnTo() - rt.getColumnFrom() + 1;
				int rowSize = rt.getRowTo() - rt.getRowFrom() + 1;
				return new int[] { colSize, rowSize };
			}
		}
		return new int[] {};
	}

	/**
	 * Returns {lastColumn, lastRow} of the containing region. For an unmerged cell it returns the
	 * cell's own coordinates, so the caller's bottom-right lookup falls back to the cell itself.
	 */
	private int[] getMergetColumnRowTo(HSSFSheet sheet, int k, int i) {
		int s = sheet.getNumMergedRegions();
		for (int j = 0; j < s; j++) {
			Region rt = sheet.getMergedRegionAt(j);
			if (columnRowInRegion(rt, k, i)) {
				return new int[] { rt.getColumnTo(), rt.getRowTo() };
			}
		}
		return new int[] { k, i };

	}

	/**
	 * Builds the style by successive derive calls on DEFAULT_STYLE in this order: number format,
	 * font, background, alignment, wrapping, rotation, borders. When cellTo is null, the borders
	 * come from the origin cell alone.
	 */
	private Style createStyle(HSSFWorkbook xwb, HSSFCell cell, HSSFCell cellTo) {
		if (cell == null) {
			return Style.DEFAULT_STYLE;
		}
		Style reportStyle = Style.DEFAULT_STYLE;
		HSSFCellStyle cellStyle = cell.getCellStyle();
		HSSFCellStyle cellToStyle = cellTo == null ? cellStyle : cellTo.getCellStyle();

		short fmtIndex = cellStyle.getDataFormat();
		try {
			// Resolves the index to its built-in or custom pattern string. Any failure here or in
			// format leaves the default format in place without logging.
			String fmtPattern = xwb.createDataFormat().getFormat(fmtIndex);
			reportStyle = format(fmtPattern, reportStyle);
		} catch (Exception e) {
		}
		reportStyle = reportStyle.deriveFRFont(createFontStyle(xwb, cellStyle));
		// An automatic or unknown fill colour gives null, and then no background is derived.
		short fillColorIndex = cellStyle.getFillForegroundColor();
		Color backgroundColor = createColor(xwb, fillColorIndex);
		if (backgroundColor != null) {
			reportStyle = reportStyle.deriveBackground(ColorBackground.getInstance(backgroundColor));
		}
		reportStyle = applyAlignStyle(cellStyle.getAlignment(),cellStyle.getVerticalAlignment(), reportStyle);
		// Wrapped text maps to text style 0 and unwrapped text to 1.
		reportStyle = reportStyle.deriveTextStyle(cellStyle.getWrapText() ? 0 : 1);
		reportStyle = createRotationStyle(cellStyle, reportStyle);
		reportStyle = createBorderStyle(reportStyle, xwb, cellStyle, cellToStyle);

		return reportStyle;
	}

	/**
	 * Every rotation except VERTICALROTATION is passed to deriveRotation unchanged.
	 */
	private Style createRotationStyle(HSSFCellStyle cellStyle, Style reportStyle) {
		short rotation = cellStyle.getRotation();
		if (rotation == VERTICALROTATION) {
			reportStyle = reportStyle.deriveVerticalText(1).deriveRotation(0)
					.deriveTextDirection(0);
		} else {
			reportStyle = reportStyle.deriveRotation(rotation);
		}
		return reportStyle;
	}

	/**
	 * The font is looked up by the style's font index. Its size is taken in whole points, and the
	 * foreground colour, strikeout and underline are applied after any Song fallback, so the
	 * fallback font keeps them too.
	 */
	private FRFont createFontStyle(HSSFWorkbook xwb, HSSFCellStyle cellStyle) {
		HSSFFont font = xwb.getFontAt(cellStyle.getFontIndex());
		int style = createFontType(font);
		int size = font.getFontHeightInPoints();
		FRFont rf = FRFont.getInstance(font.getFontName(), style, size);

		rf = createCanotDisplayFont(rf, style, size);
		short colorIndex = font.getColor();
		Color color = createColor(xwb, colorIndex);
		if (color != null) {
			rf = rf.applyForeground(color);
		}
		if (font.getStrikeout()) {
			rf = rf.applyStrikethrough(true);
		}
		rf = applyUnderLineStyle(font, rf);
		return rf;
	}

	/**
	 * Bold adds 1 and italic adds 2, the same bit values as java.awt.Font BOLD and ITALIC, so a
	 * bold italic font gives 3.
	 */
	private int createFontType(HSSFFont font) {
		int style = 0;
		if (font.getBoldweight() == HSSFFont.BOLDWEIGHT_BOLD) {
			style++;
		}
		if (font.getItalic()) {
			style += 2;
		}
		return style;
	}

	/**
	 * Only under Locale.CHINA, tests whether the font can draw the first character of the
	 * localized Song typeface name. If it cannot, a font with that name and the same style and
	 * size replaces it.
	 */
	private FRFont createCanotDisplayFont(FRFont rf, int style, int size) {
		if (ComparatorUtils.equals(FRContext.getLocale(), Locale.CHINA)) {
			String default_test_cn_song = Inter.getLocText("FR-Base-Song_TypeFace");
			if (!rf.canDisplay(default_test_cn_song.charAt(0))) {
				rf = FRFont.getInstance(default_test_cn_song, style, size);
			}
		}
		return rf;
	}

	/**
	 * No underline maps to 0, single and single accounting to 1, and double and double accounting
	 * to 6. Any other code leaves the underline as it was.
	 */
	private FRFont applyUnderLineStyle(HSSFFont font, FRFont rf) {
		if (font.getUnderline() == HSSFFont.U_NONE) {
			rf = rf.applyUnderline(0);
		} else if (font.getUnderline() == HSSFFont.U_SINGLE || font.getUnderline() == HSSFFont.U_SINGLE_ACCOUNTING) {
			rf = rf.applyUnderline(1);
		} else if (font.getUnderline() == HSSFFont.U_DOUBLE || font.getUnderline() == HSSFFont.U_DOUBLE_ACCOUNTING) {
			rf = rf.applyUnderline(6);
		}
		return rf;
	}

	/**
	 * Top and left come from the origin style, and bottom and right from cellToStyle. A null
	 * (automatic) colour falls back to the colour already on reportStyle, and line types go
	 * through getBorderStyle.
	 */
	private Style createBorderStyle(Style reportStyle, HSSFWorkbook xwb, HSSFCellStyle cellStyle, HSSFCellStyle cellToStyle) {
		short colorIndex = cellStyle.getTopBorderColor();
		Color topBorderColor = createColor(xwb, colorIndex);
		Color leftBorderColor = createColor(xwb, cellStyle.getLeftBorderColor());
		colorIndex = cellToStyle.getBottomBorderColor();
		Color bottomBorderColor = createColor(xwb, colorIndex);
		Color rightBorderColor = createColor(xwb, cellToStyle.getRightBorderColor());
		topBorderColor = topBorderColor == null ? reportStyle.getBorderTopColor() : topBorderColor;
		bottomBorderColor = bottomBorderColor == null ? reportStyle.getBorderBottomColor()
				: bottomBorderColor;
		leftBorderColor = leftBorderColor == null ? reportStyle.getBorderLeftColor() : leftBorderColor;
		rightBorderColor = rightBorderColor == null ? reportStyle.getBorderRightColor()
				: rightBorderColor;
		reportStyle = reportStyle.deriveBorder(getBorderStyle(cellStyle.getBorderTop()), topBorderColor,
				getBorderStyle(cellToStyle.getBorderBottom()), bottomBorderColor,
				getBorderStyle(cellStyle.getBorderLeft()), leftBorderColor,
				getBorderStyle(cellToStyle.getBorderRight()), rightBorderColor);
		return reportStyle;
	}

	/**
	 * 对齐样式
	 *
	 * @param alignment
	 *            对齐方式
	 * @param verticalAlignment
	 *            垂直对齐方式
	 * @param style
	 *            单元格样式
	 * @return 样式
	 */
	public static Style applyAlignStyle(short alignment,  short verticalAlignment, Style style) {
		// Center maps to 0 and right to 4. Left, general, fill, justify and every other code map
		// to 2.
		switch (alignment) {
		case HSSFCellStyle.ALIGN_CENTER:
			style = style.deriveHorizontalAlignment(0);
			break;
		case HSSFCellStyle.ALIGN_RIGHT:
			style = style.deriveHorizontalAlignment(4);
			break;
		default:
			style = style.deriveHorizontalAlignment(2);
			break;
		}
		
		// Top maps to 1 and bottom to 3, while center, justify and any other code map to 0.
		switch(verticalAlignment) {
			case HSSFCellStyle.VERTICAL_TOP:
				style = style.deriveVerticalAlignment(1);
				break;
			case HSSFCellStyle.VERTICAL_BOTTOM:
				style = style.deriveVerticalAlignment(3);
				break;
			default:
				style = style.deriveVerticalAlignment(0);
				break;
			}

		return style;
	}

	/**
	 * Turns an Excel number format into a report format. A null pattern returns the style
	 * unchanged, "@" becomes a text format, "General" in any case clears the format, and
	 * everything else is cleaned up and compiled as a DecimalFormat. An exception is logged and
	 * the style comes back unchanged.
	 */
	public static Style format(String formatStr, Style reportStyle) {

		try {
			if (formatStr == null) {
				return reportStyle;
			}

			Format fm = null;
			if (ComparatorUtils.equals(formatStr,"@")) {
				fm = TextFormat.getInstance();
			} else if (ComparatorUtils.equals(formatStr.toUpperCase(),"GENERAL")) {
				// General still calls deriveFormat with null, which replaces any format the style
				// carried.
				fm = null;
			} else {
				formatStr = formatStr.trim();
				// A single trailing "_" is cut, so "0.00_" becomes "0.00". Otherwise the text is
				// cut at the first "_);", so "#,##0.00_);(#,##0.00)" becomes "#,##0.00", and a
				// leading "_(*" is then removed.
				if (formatStr.endsWith("_")) {
					formatStr = formatStr.substring(0, formatStr.length() - 1);
				} else {
					int index = formatStr.indexOf("_);");
					if (index != -1) {
						formatStr = formatStr.substring(0, index);
					}
					if (formatStr.startsWith("_(*")) {
						formatStr = formatStr.substring(3);
					}
				}

				// Any pattern that still contains "#,##0_" collapses to "#,##0". That result does
				// not contain "#,##0.00", so the next check leaves it alone.
				if (formatStr.indexOf("#,##0_") != -1) {
					formatStr = "#,##0";
				}

				if (formatStr.indexOf("#,##0.00") != -1) {
					formatStr = "#,##0.00";
				}

				// Only the first "+" is removed.
				int index = formatStr.indexOf("+");
				if (index != -1) {
					formatStr = formatStr.substring(0, index) + formatStr.substring(index + 1);
				}

				// applyPattern throws on a pattern DecimalFormat cannot parse, and that exception
				// is caught below.
				DecimalFormat df = new DecimalFormat();
				df.applyPattern(formatStr);
				fm = new CoreDecimalFormat(df, formatStr);
			}
			reportStyle = reportStyle.deriveFormat(fm);
		} catch (Exception e) {
			FRContext.getLogger().error("Excel format pattern not supported by java");
		}

		return reportStyle;
	}

	/**
	 * The index is resolved through the workbook's custom palette, so colours the file redefined
	 * are honoured.
	 */
	private Color createColor(HSSFWorkbook xwb, short colorIndex) {
		HSSFPalette pal = xwb.getCustomPalette();
		HSSFColor excelColor = pal.getColor(colorIndex);
		if (excelColor == null) {
			return null;
		}
		// Returning null for automatic colours lets every caller keep its default rather than
		// force black.
		if (excelColor instanceof HSSFColor.AUTOMATIC) {
			return null;
		}
		// The triplet holds the red, green and blue components in the range 0 to 255.
		short[] rgb = excelColor.getTriplet();
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	public static int getBorderStyle(short xwbBorderStyle) {
		// 1到13的excel边框样式与报表线型编号一致,其余按无边框处理
		switch (xwbBorderStyle) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 6;
		case 7:
			return 7;
		case 8:
			return 8;
		case 9:
			return 9;
		case 10:
			return 10;
		case 11:
			return 11;
		case 12:
			return 12;
		case 13:
			return 13;
		default:
			return 0;
		}
	}

	/**
	 * Defaults to importing by position, which writes only cells that carry a widget.
	 */
	public static void importExcel2Book(WriteWorkBook sourceBook, TableDataSource tableData, TemplateWorkBook target,
			Map<String, Object> parameterMap) throws WriteExcelImportException, Exception {
		importExcel2Book(sourceBook, tableData, target, parameterMap, true);
	}

	/**
	 * Writes values from target, the Excel-derived book, into sourceBook, the form being filled.
	 * It returns silently when either book is null.
	 */
	public static void importExcel2Book(WriteWorkBook sourceBook, TableDataSource tableData, TemplateWorkBook target,
			Map<String, Object> parameterMap, boolean isImportByPosition) throws Exception {
		long startImportTime = System.currentTimeMillis();
		
		TaskStatus taskStatus = (TaskStatus) parameterMap.get(TaskStatus.PARAMETER_KEY);
		if(target == null || sourceBook == null) {
			return;
		}
		// Table data is copied by name into target before any report is read.
		putTabledata(sourceBook, target);
		// Reports are paired by index. With 3 target reports and 2 source reports, only the first
		// 2 are imported.
		int reportCount = Math.min(target.getReportCount(), sourceBook.getReportCount());

		 @SuppressWarnings("unchecked")
		List<WriteCellElement>[] lists = new List[reportCount];
		if (taskStatus != null) {
			taskStatus.setTotalReports(reportCount);
		}
		for (int i = 0; i < reportCount; i++) {
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_start") + (i + 1));
			}
			if (taskStatus != null) {
				taskStatus.setCurrentReport(i);
			}
			ECReport ecReport = (ECReport) target.getReport(i);
			WriteECReport writeReport = sourceBook.getWriteReport(i);
			// A skipped index leaves lists[i] null, and recalculateAfterImport tolerates that.
			if (ecReport == null || writeReport == null) {
				continue;
			}
			importExcel2BookBySheet(ecReport, writeReport, lists, i, isImportByPosition);
		}
		// Recalculation runs before the size pass, so shrink-to-fit sees the computed content.
		recalculateAfterImport(sourceBook, reportCount, parameterMap, lists, tableData);
		modifySizeAfterImport(sourceBook);

		// 记录导入耗时
		long endImportTime = System.currentTimeMillis();
		long costTime = endImportTime - startImportTime;
		FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_import_cost") + costTime);

		// When a function processor is registered, this import is recorded with it.
		FunctionProcessor fp = ExtraClassManager.getInstance().getFunctionProcessor();
		if (fp != null) {
			fp.recordFunction(ReportFunctionProcessor.EXCEL_IMPORT);
		}
	}

	/**
	 * Copies every table data of the form book into target under the same name.
	 */
	private static void putTabledata(WriteWorkBook book, TemplateWorkBook target) {
		Iterator<String> nameIt = book.getTableDataNameIterator();
		String name;
		while (nameIt.hasNext()) {
			name = nameIt.next();
			target.putTableData(name, book.getTableData(name));
		}

	}

	/**
	 * expanbook holds the Excel content and sourceSheet the form cells that receive it. Equal row
	 * and column counts mean a one-to-one copy. Otherwise the uncertain cells are narrowed, the
	 * last row and column they reach are found, and the data is imported around them. Either way,
	 * the cells written with a presentation are stored in lists[reportIndex].
	 */
	private static void importExcel2BookBySheet(ECReport expanbook, WriteECReport sourceSheet,
			List<WriteCellElement>[] lists, int reportIndex, boolean isImportByPosition) throws Exception {
		List<WriteCellElement> writeList = new ArrayList<>();
		// 首先进行按行列对应的检查;cpt中行列数和模板中的行列数相同则认为是按行列
		if (isByLocation(expanbook, sourceSheet)) {
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_by_location"));
			}
			doImportByLocation(sourceSheet, expanbook, isImportByPosition, writeList);
			lists[reportIndex] = writeList;
			return;
		}
		// Only the uncertain cells and their opposite-direction counterparts are read from the
		// rect object.
		ExcelImportUncertainRect uncertainRect = sourceSheet.findUnCertainWriteExpandRect();
		CellElement[] cells = uncertainRect.getUncertainRect();

		// Copied into an ArrayList because determineUnCertainList clears and refills it and
		// importDoubleDir removes from it.
		List<CellElement> list = new ArrayList<>(Arrays.asList(cells));
		determineUnCertainList(sourceSheet, list);
		// 是否支持双向膨胀的不定区域匹配
		if (CustomConfigManager.getInstance().isImportDoubleDir()) {
			importDoubleDir(uncertainRect, list, sourceSheet);
		}
		List<CellElement> cptWidgetList = new ArrayList<>();
		// The Point carries lastRow in x and lastColumn in y.
		Point point = getLastColRow(list, cptWidgetList, isImportByPosition);
		int lastRow = point.x;
		int lastColumn = point.y;

		if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
			FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_uc_list") + cptWidgetList);
		}
		doImportByUnCertain(sourceSheet, expanbook, isImportByPosition, lastRow, lastColumn, list, cptWidgetList,
				writeList);
		lists[reportIndex] = writeList;
	}

	/**
	 * Removes from list every cell that also appears among the opposite-direction cells and
	 * narrows those cells the same way. Only when each of them shares a row or a column with
	 * list's first cell are they appended. The shared cells stay removed even when the check
	 * fails.
	 */
	private static void importDoubleDir(ExcelImportUncertainRect uncertainRect, List<CellElement> list,
			WriteECReport sourceSheet) {
		CellElement[] doubleCells = uncertainRect.getOppoUncertainRect();
		List<CellElement> doubleCellList = new ArrayList<>(Arrays.asList(doubleCells));

		// 需要先删除公共元素
		int len = doubleCellList.size();
		// The opposite list is not changed in this loop, so its size is read once.
		for (int i = 0; i < len; i++) {
			CellElement cellElement = doubleCellList.get(i);
			if (list.contains(cellElement)) {
				list.remove(cellElement);
			}
		}
		determineUnCertainList(sourceSheet, doubleCellList);
		boolean validExpand = true;
		// 只校验第一个不定格
		if (!list.isEmpty()) {
			// The result is ANDed over all opposite cells, so one that misses the first cell's row
			// and column rejects them all. With a first cell at column 2, row 5, a cell at (2,7)
			// passes and one at (4,6) fails.
			for (int j = 0; j < doubleCellList.size(); j++) {
				CellElement currCell = list.get(0);
				CellElement twinCell = doubleCellList.get(j);
				validExpand = validSameColumnRow(validExpand, currCell, twinCell);
			}
		}
		if (!validExpand) {
			return;
		}
		int doubleListSize = doubleCellList.size();
		for (int i = 0; i < doubleListSize; i++) {
			list.add(doubleCellList.get(i));
		}
	}

	/**
	 * The boolean first argument carries the result so far. It stays true only when the two cells
	 * share a row or a column.
	 */
	private static boolean validSameColumnRow(boolean currCell, CellElement twinCell, CellElement cellElement) {
		return currCell && (twinCell.getRow() == cellElement.getRow() || twinCell.getColumn() == cellElement.getColumn());

	}

	/**
	 * Each end is the start plus the span minus one, so a cell at row 4 with row span 2 ends at
	 * row 5. An empty or null list gives (-1, -1).
	 */
	private static Point getLastColRow(List<CellElement> uncertainList, List<CellElement> cptWidgetList,
			boolean isImportByPosition) {
		int lastRow = -1;
		int lastColumn = -1;

		if ((uncertainList != null) && !uncertainList.isEmpty()) {
			int len = uncertainList.size();
			CellElement cell;
			int endRow;
			int endColumn;

			for (int i = 0; i < len; i++) {
				cell = uncertainList.get(i);
				addToWidgetList(isImportByPosition, cell, cptWidgetList);

				endRow = cell.getRow() + cell.getRowSpan() - 1;
				endColumn = cell.getColumn() + cell.getColumnSpan() - 1;

				lastRow = Math.max(endRow, lastRow);
				lastColumn = Math.max(endColumn, lastColumn);
			}
		}
		return new Point(lastRow, lastColumn);
	}

	/**
	 * When not importing by position, every cell is collected. By position, only cells with a
	 * widget are collected, and each cell must then be a WidgetAttrElem for the cast.
	 */
	private static void addToWidgetList(boolean isImportByPosition, CellElement cell, List<CellElement> cellList) {
		if (!isImportByPosition) {
			cellList.add(cell);
			return;
		}
		WidgetAttrElem widgetCell = (WidgetAttrElem) cell;
		if (widgetCell.getWidget() != null) {
			cellList.add(cell);
		}
	}

	/**
	 * Row and column counts must both be equal. A difference in either sends the sheet to
	 * uncertain matching.
	 */
	private static boolean isByLocation(ECReport expanbook, WriteECReport sourceSheet) {
		return expanbook.getRowCount() == sourceSheet.getRowCount()
				&& expanbook.getColumnCount() == sourceSheet.getColumnCount();
	}

	/**
	 * 判断是否不定区域的方向是否均相同.
	 */
	private static boolean isAllVerticalOrHorizontal(List<CellElement> expandCellList, List<CellElement> tempList) {

		// Every cell is copied into tempList on the way, and determineUnCertainList reads that
		// copy once it has cleared its own list. A null or empty list returns true without
		// copying.
		if (expandCellList == null || expandCellList.isEmpty()) {
			return true;
		}
		boolean isAllVertical = true;
		boolean isAllHorizontal = true;
		CellExpandAttr cea;

		int len = expandCellList.size();
		for (int i = 0; i < len; i++) {
			CellElement ce = expandCellList.get(i);
			// Directions other than 0 and 1 clear neither flag.
			tempList.add(ce);

			cea = ce.getCellExpandAttr();
			// 0为纵向扩展,1为横向扩展
			switch (cea.getDirection()) {
			case 0:
				isAllHorizontal = false;
				break;
			case 1:
				isAllVertical = false;
				break;
			default:
			}

		}

		return isAllVertical || isAllHorizontal;
	}

	/**
	 * 获得所有不定行不定列 和 同时既作为上方扩展格又作为左边扩展格的点.
	 */
	private static void determineUnCertainList(WriteECReport sourceSheet, List<CellElement> resultList) {
		// When the cells do not all share one direction, the list is cleared and rebuilt from
		// crossing pairs. A main cell that expands more than once is paired with a later cell of
		// the other direction whose up or left parent is the main cell. The twin then contributes
		// one cell for each copy of the main cell. When no pair is found, the list ends up empty.
		List<CellElement> tempList = new ArrayList<>();
		if (isAllVerticalOrHorizontal(resultList, tempList)) {
			return;
		}
		boolean isImportDoubleDir = CustomConfigManager.getInstance().isImportDoubleDir();
		resultList.clear();
		int size = tempList.size();
		for (int i = 0; i < size; i++) {
			CellElement mainCell = tempList.get(i);
			CellExpandAttr cea = mainCell.getCellExpandAttr();
			boolean expandVertical = cea.getDirection() == 0;
			boolean expandHorizontal = cea.getDirection() == 1;
			int mainColumn = mainCell.getColumn();
			int mainRow = mainCell.getRow();
			// left is passed as true, so the count always follows left parents, whatever the main
			// cell's direction.
			int mainExpandNum = getExpandSize(sourceSheet, mainRow, mainColumn, expandVertical, cea, true);
			if (mainExpandNum > 1) {
				ColumnRow colRow = ColumnRow.valueOf(mainColumn, mainRow);
				int curExpandOffSetNum = 0;
				// The set is new for each main cell and stops the same twin from being counted
				// twice in the inner loop.
				Set<CellElement> tempSet = new HashSet<>();
				for (int j = i + 1; j < size; j++) {
					CellElement twinCell = tempList.get(j);
					if (tempSet.contains(twinCell)) {
						continue;
					}
					tempSet.add(twinCell);
					CellExpandAttr twinCea = twinCell.getCellExpandAttr();
					boolean twinExpandVertical = twinCea.getDirection() == 0;
					boolean twinExpandHorizontal = twinCea.getDirection() == 1;
					if (determineUnCertainHorizon(expandHorizontal, twinExpandVertical, twinCea, colRow)) {
						curExpandOffSetNum = addExpandSons(curExpandOffSetNum, mainExpandNum, twinCell, resultList,
								sourceSheet);
					}
					if (determineUnCertainVertical(expandVertical, twinExpandHorizontal, twinCea, colRow)) {
						curExpandOffSetNum = addExpandSons(curExpandOffSetNum, mainExpandNum, twinCell, resultList,
								sourceSheet);
					}
					// Without double-direction import, only the cell right after the main cell is
					// examined before returning.
					if (!isImportDoubleDir) {
						return;
					}
				}
				// The first main cell that contributed any twin ends the search.
				if (curExpandOffSetNum > 0) {
					return;
				}
			}
		}
	}

	/**
	 * Adds mainExpandNum cells from the twin's row, moving along columns from the twin's column
	 * plus the offset, then advances the offset by mainExpandNum minus 1. For example, a twin at
	 * column 3 with 3 copies adds columns 3, 4 and 5 and leaves the offset at 2.
	 */
	private static int addExpandSons(int curExpandOffSetNum, int mainExpandNum, CellElement twinCell,
			List<CellElement> resultList, WriteECReport sourceSheet) {
		for (int i = 0; i < mainExpandNum; i++) {
			resultList.add(sourceSheet.getCellElement(twinCell.getColumn() + i + curExpandOffSetNum, twinCell.getRow()));
		}
		curExpandOffSetNum += mainExpandNum - 1;
		return curExpandOffSetNum;
	}

	/**
	 * Multiplies the cell's own box expansion by that of each ancestor along the left chain (or
	 * the up chain when left is false). An own count of 3 under a left parent of 2 with no
	 * grandparent gives 6. The loop ends when an ancestor has no parent in that direction.
	 */
	private static int getExpandSize(WriteECReport sourceSheet, int row, int col, boolean vertical,
			CellExpandAttr cea, boolean left) {
		int expandNum = sourceSheet.getBoxExpandSize(col, row, vertical);
		while (true) {
			ColumnRow expandDirParent = getExpandDirParent(left, cea);
			if (expandDirParent != null) {
				int tempColumn = expandDirParent.column;
				int tempRow = expandDirParent.row;
				cea = sourceSheet.getCellElement(tempColumn, tempRow).getCellExpandAttr();
				expandNum *= sourceSheet.getBoxExpandSize(tempColumn, tempRow, vertical);
			} else {
				return expandNum;
			}
		}
	}

	/**
	 * Picks the left or the up parent coordinate, and null ends the climb in getExpandSize.
	 */
	private static ColumnRow getExpandDirParent(boolean left, CellExpandAttr twinCea) {
		return left ? twinCea.getLeftParentColumnRow() : twinCea.getUpParentColumnRow();
	}

	/**
	 * True only when the main cell expands vertically, the twin horizontally, and the twin's left
	 * parent is the main cell.
	 */
	private static boolean determineUnCertainVertical(boolean expandVertical, boolean twinExpandHorizontal,
			CellExpandAttr twinCea, ColumnRow colRow) {
		return expandVertical && twinExpandHorizontal
				&& ComparatorUtils.equals(twinCea.getLeftParentColumnRow(), colRow);
	}

	/**
	 * True only when the main cell expands horizontally, the twin vertically, and the twin's up
	 * parent is the main cell.
	 */
	private static boolean determineUnCertainHorizon(boolean expandHorizontal, boolean twinExpandVertical,
			CellExpandAttr twinCea, ColumnRow colRow) {
		return expandHorizontal && twinExpandVertical && ComparatorUtils.equals(twinCea.getUpParentColumnRow(), colRow);
	}

	/**
	 * 对不定Rect的元素进行导入.
	 */
	private static void doImportByUnCertain(WriteECReport sourceReport, ECReport expandBook, boolean byLocation,
			int lastRow, int lastColumn, List<CellElement> list, List<CellElement> uncertainList,
			List<WriteCellElement> writeList) throws Exception {

		// Each uncertain cell is tried in list order, and a failed one is logged at CONFIG level.
		// A null list counts as empty and goes straight to the fallback below.
		boolean dependsOffset = false;
		int len = list == null ? 0 : list.size();
		for (int i = 0; i < len; i++) {
			CellElement uncertainCell = list.get(i);
			// FIXME:如果是横vs.竖;竖vs.横:开始行列假定为第一个点
			dependsOffset = importDependsDir(uncertainCell, sourceReport, expandBook, byLocation, lastRow, lastColumn,
					list, uncertainList, writeList);
			// Stops at the first uncertain cell whose import took the file's lines, appending or
			// deleting copies; otherwise the next cell is tried.
			if (dependsOffset) {
				break;
			}
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				ColumnRow cr = ColumnRow.valueOf(uncertainCell.getColumn(), uncertainCell.getRow());
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_uc_failed") + cr);
			}
		}

		// When no uncertain cell took the file's lines, the whole sheet falls back to a
		// position-by-position import.
		if (!dependsOffset) {
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_uc_to_location"));
			}
			doImportByLocation(sourceReport, expandBook, byLocation, writeList);
		}
	}

	/**
	 * A missing expand attribute counts as a failure for this cell. Any direction other than 1 is
	 * handled as vertical.
	 */
	private static boolean importDependsDir(CellElement uncertainCell, WriteECReport sourceReport, ECReport expandBook,
			boolean byLocation, int lastRow, int lastColumn, List<CellElement> list, List<CellElement> uncertainList,
			List<WriteCellElement> writeList) throws Exception {
		CellExpandAttr cea = uncertainCell.getCellExpandAttr();
		// 未获取到扩展属性..
		if(cea == null) {
			return false;
		}
		boolean isVertical = cea.getDirection() != 1;
		boolean dependsOffset = false;

		// Vertical work is done along rows, from the cell's row up to lastRow within the Excel row
		// count. Horizontal work uses the column, lastColumn and the column count in the same way.
		if (isVertical) {
			dependsOffset = dealWithUCImport(sourceReport, expandBook, uncertainCell, uncertainCell.getRow(),
					byLocation, uncertainList, writeList, lastRow, expandBook.getRowCount(), isVertical);
		} else {
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_Horizon"));
			}
			dependsOffset = dealWithUCImport(sourceReport, expandBook, uncertainCell, uncertainCell.getColumn(),
					byLocation, uncertainList, writeList, lastColumn, expandBook.getColumnCount(), isVertical);
		}
		return dependsOffset;
	}

	/**
	 * Copies Excel values into the form cell at the same column and row. By position, only cells
	 * with a widget take a value.
	 */
	private static void doImportByLocation(WriteECReport sourceSheet, ECReport expanBook, boolean isImportByPosition,
			List<WriteCellElement> writeList) {
		Iterator<?> iter = sourceSheet.cellIterator();
		while (iter.hasNext()) {
			WriteCellElement sourceCell = (WriteCellElement) iter.next();
			if (isImportByPosition) {
				if (sourceCell.getWidget() != null) {
					getExcelValueSetToWB(expanBook, sourceCell, writeList);
				}
			} else {
				getExcelValueSetToWB(expanBook, sourceCell, writeList);
			}

		}
	}

	/**
	 * A null Excel value leaves the form cell as it was.
	 */
	private static void getExcelValueSetToWB(ECReport expanBook, WriteCellElement sourceCell,
			List<WriteCellElement> writeList) {
		Object value = expanBook.getCellValue(sourceCell.getColumn(), sourceCell.getRow());
		if (value == null) {
			return;
		}
		setValue4ExcelImport(sourceCell, value, writeList, expanBook);
	}

	/**
	 * The array is indexed by line of the written form. Its entries are compared with template
	 * lines such as the uncertain cell's row or column.
	 */
	private static int[] getMappingArray(boolean isVertical, WriteECReport sourceSheet) {
		return isVertical ? sourceSheet.getRowMappingArray() : sourceSheet.getColumnMappingArray();
	}

	/**
	 * Finds the last form line of the expansion, the Excel end line and the form line where the
	 * cell's copies start. doAppendData then matches titles, inserts missing copies, collects the
	 * Excel data lines in skipList and returns their count.
	 */
	private static boolean dealWithUCImport(WriteECReport sourceSheet, ECReport expanBook, CellElement cell,
			int showRock, boolean isImportByPosition, List<CellElement> uncertainList,
			List<WriteCellElement> presentWidgetList, int lastOff, int dimension1, boolean isVertical)
			throws Exception {

		int[] mappingArray = getMappingArray(isVertical,sourceSheet);
		// 映射数组中最后一个与lastOff对应的位置
		int lastRc1 = -1;
		List<CellElement> strongList = new ArrayList<>();
		lastRc1 = getExpandLastRC(sourceSheet, mappingArray, lastOff, isVertical, strongList);
		int offsetRC2 = matchReportToVerify(expanBook, lastRc1, dimension1, strongList, isVertical);
		// The first form line that maps to the cell's template line. When none maps to it, the
		// cell cannot be placed and the next uncertain cell is tried.
		int startRowOverlapped = getStartRowColumn(mappingArray, showRock);
		if (startRowOverlapped < 0) {
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_Excel_not_found_start"));
			}
			return false;
		}
		List<List<CellElement>> skipList = new ArrayList<>();
		// The number of copies the cell currently has, which decides whether lines must be
		// appended or deleted.
		int curExpandSize = sourceSheet.getBoxExpandSize(cell.getColumn(), cell.getRow(), isVertical);
		int dependedCols = doAppendData(sourceSheet, expanBook, startRowOverlapped, lastOff, showRock,
				curExpandSize, cell, dimension1, offsetRC2, isVertical, skipList, uncertainList);
		// True when the file holds more or fewer lines than the expansion had (its copies past the
		// file's lines are deleted), which marks the sheet as handled and stops trying further cells.
		if (dependedCols != curExpandSize && dependedCols > 0 && curExpandSize >= 0) {
			deleteData(sourceSheet, cell, isVertical, startRowOverlapped, lastOff - showRock + 1, dependedCols, curExpandSize);
			setDataAfterAppend(sourceSheet, expanBook, isVertical, isImportByPosition, startRowOverlapped,
					presentWidgetList, skipList, uncertainList, cell);
			return true;
		}
		if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
			FRContext.getLogger().info(Inter.getLocText("FR-Engine_no_need_insert"));
		}
		return false;
	}

	/**
	 * Returns the first index holding the value, or -1 when none does.
	 */
	private static int getStartRowColumn(int[] mappingArray, int value) {
		final int len = mappingArray.length;
		for (int i = 0; i < len; i++) {
			if (mappingArray[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Vertical imports iterate a form row and horizontal imports a form column.
	 */
	private static Iterator<WriteCellElement> getColRowIterator(boolean isVertical, WriteECReport sourceSheet, int index) {
		return isVertical ? sourceSheet.getRow(index) : sourceSheet.getColumn(index);
	}

	/**
	 * 通过getRowMappingArray获取相对应的横坐标参数. 从后往前遍历,遍历到第一个通过位置相对应的跳出循环.
	 */
	private static int getExpandLastRC(WriteECReport sourceSheet, int[] mappingArray, int lastOff, boolean isVertical,
			List<CellElement> tempUncertainList) {
		// Lines met before the match, whose mapped value exceeds lastOff, give their static cells
		// to the key list used to find the Excel end. With mapping {0,1,2,2,2,3,4} and lastOff 2,
		// indexes 6 and 5 add cells and index 4 is returned.
		int sum = -1;
		int size = mappingArray.length;
		for (int i = size - 1; i >= 0; i--) {

			if (mappingArray[i] == lastOff) {
				sum = i;
				break;
			}

			if (mappingArray[i] > lastOff) {
				addCellBelowExpand(isVertical, sourceSheet, i, tempUncertainList);
			}

		}
		return sum;
	}

	/**
	 * 添加扩展格之后无形态无控件且有数字或非空文本值的静态格子.
	 */
	private static void addCellBelowExpand(boolean isVertical, WriteECReport sourceSheet, int column,
			List<CellElement> tempUncertainList) {
		// Despite its name, column is a line index on the import axis.
		Iterator<WriteCellElement> t = getColRowIterator(isVertical, sourceSheet, column);
		while (t.hasNext()) {
			WriteCellElement s = t.next();
			if(validCellNoPresentOrWidget(s) && validValueAsNumerOrString(s.getValue())) {
				tempUncertainList.add(s);
			}
		}
	}

	/**
	 * Only cells with neither a presentation nor a widget count as static.
	 */
	private static boolean validCellNoPresentOrWidget(WriteCellElement s) {
		return s != null && s.getPresent() == null && s.getWidget() == null;
	}

	/**
	 * Non-blank strings and numbers qualify, and any other type does not.
	 */
	private static boolean validValueAsNumerOrString(Object value) {
		return ((value instanceof String) && StringUtils.isNotBlank((String) value)) || value instanceof Number;
	}

	/**
	 * Works out the Excel lines between the title line and the end line and appends copies when
	 * the data needs more than the cell has. It then gathers one list of Excel cells for each data
	 * line and copies merged spans. The returned count is the number of data lines gathered.
	 */
	private static int doAppendData(WriteECReport sourceSheet, ECReport expanBook, int startRowOverlapped, int lastOff,
			int showRock, int curExpandSize, CellElement cell, int dimension1, int offsetRC2, boolean isVertical,
			List<List<CellElement>> skipList, List<CellElement> uncertainList) throws Exception {
		Point[] startCRArray = new Point[uncertainList.size()];
		// Returns the Excel title line and fills each uncertain cell's Excel position as a Point
		// of (row, column).
		int offsetRC1 = matchReportForLocation(sourceSheet, expanBook, startCRArray, uncertainList, cell, isVertical);
		if (offsetRC1 < 0 || !CustomConfigManager.getInstance().isExcelMatchTitle()) {
			if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
				FRContext.getLogger().info(Inter.getLocText("FR-Engine_no_title"));
			}
			importDataWithoutMatchTitle(startCRArray, cell, uncertainList, isVertical);
			// 匹配不到正确地标题头,这个时候不需要匹配关键列.只需要按照开始行.到结束行填入值.
			offsetRC1 = startRowOverlapped - 1;
		}
		
		// When no end key matched, offsetRC2 is Integer.MAX_VALUE and the last Excel line bounds
		// the data.
		int endRowOverlapped = Math.min(offsetRC2, dimension1 - 1);
		int defaultAppendDataFirst = lastOff - showRock + 1;
		int curExpandOffSetNum = 0;
		int TOBEModifiedExpandNum = computeStepCount(offsetRC1, endRowOverlapped - 1,
				defaultAppendDataFirst);
		int needAppendedRows = TOBEModifiedExpandNum - curExpandSize;

		if (needAppendedRows > 0) {
			int column = startRowOverlapped + curExpandSize * defaultAppendDataFirst;
			insertData(sourceSheet, cell, isVertical, column, defaultAppendDataFirst,
					needAppendedRows);
		}
		Map<CellElement, Integer> mergeCells = new HashMap<>();
		int mergeOffset = offsetRC1;
		curExpandOffSetNum = getInsertCellInLine(offsetRC1, endRowOverlapped, startRowOverlapped, startCRArray,
				isVertical, expanBook, curExpandOffSetNum, mergeCells, defaultAppendDataFirst, skipList);
		// Any exception from span copying is ignored, so values are still written with unmerged
		// cells.
		try {
			dealMergeCells(sourceSheet, mergeCells, cell, mergeOffset, isVertical);
		} catch (Exception e) {
			// transform`s error
		}
		return curExpandOffSetNum;
	}

	/**
	 * i begins at the title line and each pass reads line i + 1, so the last line read is
	 * endRowOverlapped. Points hold (row, column): vertical imports take the column from y and
	 * horizontal imports take the row from x. A null position is skipped, and the loop stops early
	 * only when every position is null.
	 */
	private static int getInsertCellInLine(int i, int endRowOverlapped, int offset, Point[] startCRArray,
			boolean isVertical, ECReport endBook, int curExpandOffSetNum, Map<CellElement, Integer> mergeCells,
			int defaultAppendDataFirst, List<List<CellElement>> skipList) {
		int lenCell = startCRArray.length;
		for (; i < endRowOverlapped; i += defaultAppendDataFirst) {
			List<CellElement> cellList = new ArrayList<>(lenCell);
			for (int j = 0, size = startCRArray.length; j < size; j++) {
				if (startCRArray[j] == null) {
					continue;
				}

				CellElement cell = endBook.getCellElement(isVertical ? startCRArray[j].y : i + 1,
						isVertical ? i + 1 : startCRArray[j].x);
				cellList.add(cell);
				// Each merged Excel cell is recorded once, under the index of the uncertain cell
				// it was read for.
				if (isMergeCell(cell) && !mergeCells.containsKey(cell)) {
					mergeCells.put(cell, j);
				}
			}
			if (cellList.isEmpty()) {
				break;
			}
			curExpandOffSetNum++;
			skipList.add(cellList);
			offset += defaultAppendDataFirst;
		}
		return curExpandOffSetNum;
	}

	/**
	 * Places each uncertain cell's position relative to the main cell on the import axis, keeping
	 * the other axis absolute. Vertically, a cell at column 2 on the main cell's row becomes (0,
	 * 2), and the column is what getInsertCellInLine reads.
	 */
	private static void importDataWithoutMatchTitle(Point[] startCRArray, CellElement cell,
			List<CellElement> uncertainList, boolean isVertical) {
		int size = startCRArray.length;
		for (int i = 0; i < size; i++) {
			CellElement endCell = uncertainList.get(i);
			int row = endCell.getRow();
			int column = endCell.getColumn();
			int columnRow1 = isVertical ? (row - cell.getRow()) : row;
			int columnRow2 = isVertical ? column : (column - cell.getColumn());
			startCRArray[i] = new Point(columnRow1, columnRow2);
		}
	}

	/**
	 * 插入相关数据
	 */
	private static void insertData(WriteECReport sourceSheet, CellElement cell, boolean isVertical, int column, int defaultAppendDataFirst,
			int needAppendedRows) throws WriteException {
		// The anchor is the main cell's cross coordinate and the last existing copy on the import
		// axis. needAppendedRows copies are appended there.
		ColumnRow insertCT;
		insertCT = ColumnRow.valueOf(isVertical ? cell.getColumn() : column - defaultAppendDataFirst,
				isVertical ? column - defaultAppendDataFirst : cell.getRow());
		sourceSheet.simpleAppendData(insertCT, false, needAppendedRows, true, false);
	}

	/**
	 * Deletes the copies of the cell from index from to size - 1, the copies past the file's lines.
	 */
	private static void deleteData(WriteECReport sourceSheet, CellElement cell, boolean isVertical, int start, int step,
			int from, int size) throws WriteException {
		for (int i = from; i < size; i++) {
			int line = start + i * step;
			sourceSheet.simpleDeleteData(ColumnRow.valueOf(isVertical ? cell.getColumn() : line, isVertical ? line : cell.getRow()));
		}
	}

	/**
	 * 计算从起始位置到结束位置按步长需要的步数.
	 *
	 */
	private static int computeStepCount(int lastColRow, int endRowOverlapped, int defaultAppendDataFirst) {
		// Returns 0 when the start is past the end. The step must be at least 1, since it divides.
		if (lastColRow > endRowOverlapped) {
			return 0;
		}
		return ((endRowOverlapped - lastColRow) / defaultAppendDataFirst) + 1;
	}

	/**
	 * 判断是否为合并单元格.
	 */
	private static boolean isMergeCell(CellElement cell) {
		// Null counts as not merged.
		return cell != null && (cell.getRowSpan() > 1 || cell.getColumnSpan() > 1);
	}

	private static void dealMergeCells(WriteECReport sourceSheet, Map<CellElement, Integer> mergeCells, CellElement cell,
			int num, boolean isVertical) {
		for (CellElement excelCell : mergeCells.keySet()) {
			int location = mergeCells.get(excelCell);
			if (excelCell == null) {
				continue;
			}
			int column = isVertical ? (cell.getColumn() + location) : (cell.getColumn() - 1 + excelCell.getColumn() - num);
			int row = isVertical ? (cell.getRow() - 1 + excelCell.getRow() - num) : (cell.getRow() + location);
			if (excelCell.getRowSpan() > 1) {
				importMergeRow(excelCell, sourceSheet, column, row, isVertical);
			}
			if (excelCell.getColumnSpan() > 1) {
				importMergeColumn(excelCell, sourceSheet, column, row, isVertical);
			}
		}
	}

	/**
	 * Every form cell under the span gets the full span and the span's start column, so the
	 * covered cells point at one origin. Horizontal imports also update the up children through
	 * the cell itself.
	 */
	private static void importMergeColumn(CellElement excelCell, WriteECReport sourceSheet, int column, int row, boolean isVertical) {
		int columnSpan = excelCell.getColumnSpan();
		for (int item = 0; item < columnSpan; item++) {
			CellElement importCell = sourceSheet.getCellElement(column + item, row);
			if (importCell != null) {
				importCell.setColumnSpan(columnSpan);
				importCell.setColumn(column);
				if (!isVertical) {
					importCell.doExcelImportWithUpSon(sourceSheet, importCell, column, row, columnSpan);
				}
			}
		}
	}

	/**
	 * Row counterpart of importMergeColumn. Vertical imports also update the left children.
	 */
	private static void importMergeRow(CellElement excelCell, WriteECReport sourceSheet, int column, int row, boolean isVertical) {
		int rowSpan = excelCell.getRowSpan();
		for (int item = 0; item < rowSpan; item++) {
			CellElement importCell = sourceSheet.getCellElement(column, row + item);
			if (importCell != null) {
				importCell.setRowSpan(rowSpan);
				importCell.setRow(row);
				if (isVertical) {
					importCell.doExcelImportWithLeftSon(sourceSheet, importCell, column, row, rowSpan);
				}
			}
		}
	}

	/**
	 * Returns the Excel cell only when it starts exactly at the requested place, so the covered
	 * part of a merged cell is not taken for a key match. keep is the line on the import axis.
	 */
	private static CellElement getExcelCell4Import(ECReport localReport, int mainColumn, int mainRow,
				int keep, boolean isVertical) {
		CellElement cell;
		if(isVertical) {
			cell = localReport.getCellElement(mainColumn, keep);
			if(cell == null) {
				return null;
			}
			if(cell.getColumn() != mainColumn || cell.getRow() != keep) {
				return null;
			}
		} else {
			cell = localReport.getCellElement(keep, mainRow);
			if(cell == null) {
				return null;
			}
			if(cell.getColumn() != keep || cell.getRow() != mainRow) {
				return null;
			}
		}
		return cell;
	}

	/**
	 * @Description: importFirstCellValueWithParent & importWithParent
	 */
	private static void setValue4ExcelImport(WriteCellElement mainCell, Object value, List<WriteCellElement> writeList,
			Report report) {
		// The form's own value is saved only the first time, while the original value is still
		// INIT_NULL, so repeated imports keep the value from before any import.
		if (mainCell.getOriValue() == Constants.INIT_NULL) {
			mainCell.setOriValue(mainCell.getValue());
		}

		// 附件转为FRFile对象
		if (value instanceof Attachment) {
			Attachment attach = (Attachment) value;
			value = new FRFile(attach.getType(), attach.getFilename(), attach.getBytes());
		}

		// 导入的公式保存为ResultFormula
		if (value instanceof Formula) {
			value = new ResultFormula((Formula) value);
		}
		// Any registered processor sees the value after the attachment and formula conversions.
		value = processExtraValue(mainCell, value,report);
		mainCell.setValue(value);

		// Only cells with a presentation are queued, because their present value is computed after
		// recalculation.
		if (mainCell.getPresent() != null) {
			writeList.add(mainCell);
		}
	}

	/**
	 * Looks up the processor by its key, and with none registered the value passes through
	 * unchanged.
	 */
	private static Object processExtraValue(DynamicAttrElem elem, Object value, Report report) {
		ExcelImportProcessor excelImport = (ExcelImportProcessor) ExtraReportClassManager.getInstance().getSingle("ExcelImportProcessor");
		return excelImport == null ? value : excelImport.processImportCellValue(elem, value, report);
	}

	/**
	 * Copies Excel lines above the data into the form lines above the uncertain cell, going
	 * upwards. It is skipped under double-direction import. skipList is not empty here, since this
	 * runs only after at least one data line was gathered.
	 */
	private static void setDataAboveUncertain(WriteECReport sourceSheet, ECReport expanBook, boolean isVertical,
			boolean isImportByPosition, int offsetedRow1, List<WriteCellElement> writeList, List<List<CellElement>> skipList, CellElement cell) {

		if (CustomConfigManager.getInstance().isImportDoubleDir()) {
			return;
		}

		// 获取第一个不为空,膨胀到最上边的那个元素行号or列号(从上向下遍历).
		CellElement tempCell = skipList.get(0).get(0);
		if (tempCell == null) {
			return;
		}
		int sourceStartColRow = offsetedRow1 - 1;

		int sourceStartRowColumn = isVertical ? cell.getColumn() : cell.getRow();
		int targetEndRowRak = isVertical ? tempCell.getRow() - 1 : tempCell.getColumn() - 1;
		int targetStartColumnRow = isVertical ? tempCell.getColumn() : tempCell.getRow();
		// Continues only when the form and Excel blocks both begin on column 0 (row 0 when
		// horizontal) and both have a line above the data.
		if (validCptAndExcelStart(sourceStartColRow, targetEndRowRak, targetStartColumnRow, sourceStartRowColumn)) {
			return;
		}
		int toBeDoRow1Size = targetEndRowRak - sourceStartColRow;
		int minSizeRow = targetEndRowRak < sourceStartColRow ? sourceStartColRow - targetEndRowRak : 0;
		for (int i = sourceStartColRow; i >= minSizeRow; i--) {
			Iterator<WriteCellElement> iter = getColRowIterator(isVertical, sourceSheet, i);
			int row2 = 0;
			int span = 1;
			int span2 = 1;
			while (iter.hasNext()) {
				WriteCellElement sourceCell = iter.next();
				if (isVertical) {
					span = sourceCell.getColumnSpan();
				} else {
					span2 = sourceCell.getRowSpan();
				}
				// 按位置导入时跳过没有控件的格子
				if (isImportByPosition && sourceCell.getWidget() == null) {
					continue;
				}
				Object value = getExcelCellValue(targetStartColumnRow, row2, i, toBeDoRow1Size, isVertical,
						expanBook);
				WriteCellElement wce = sourceCell;
				// row2 moves along the line by each written cell's span, so merged form cells skip
				// the Excel cells they cover.
				row2 += isVertical ? span : span2;
				setValue4ExcelImport(wce, value, writeList, sourceSheet);
			}
		}
	}

	/**
	 * Reads the Excel cell shifted by toBeDoRow1Size on the import axis and by row2 across it.
	 */
	private static Object getExcelCellValue(int startColumnRow, int row2, int i,
			int toBeDoRow1Size, boolean isVertical, ECReport expanBook) {
		return isVertical ? expanBook.getCellValue(startColumnRow + row2, i + toBeDoRow1Size) : expanBook.getCellValue(
				i + toBeDoRow1Size, startColumnRow + row2);
	}

	/**
	 * 1.膨胀到左边和上边的excel无膨胀 2.膨胀到左边和上边的cpt元素为空
	 */
	private static boolean validCptAndExcelStart(int sourceStartColRow, int targetEndRowRak,
			int startColRowWrite, int sourceStartRowColumn) {
		// True means skip the data above. For example, an Excel block starting on column 1 makes
		// startColRowWrite nonzero.
		return sourceStartColRow < 0 || targetEndRowRak < 0 || startColRowWrite != 0 || sourceStartRowColumn != 0;
	}

	private static void setDataAfterAppend(WriteECReport sourceSheet, ECReport expanBook, boolean isVertical,
			boolean isImportByPosition, int offsetRC1,
			List<WriteCellElement> writeList, List<List<CellElement>> skipList, List<CellElement> uncertainList,
			CellElement cell) {

		// Lines above the data are written first, then the data lines themselves.
		setDataAboveUncertain(sourceSheet, expanBook, isVertical, isImportByPosition, offsetRC1, writeList, skipList,
				cell);

		int j = 0;
		int size = 0;
		// Data line col, position j, goes to the j-th uncertain cell moved col lines along the
		// import axis, where the copies now sit. A null Excel cell or value keeps the form value.
		for (int col = 0, widgetListSize = skipList.size(); col < widgetListSize; col++) {
			List<CellElement> uncertainCellList = skipList.get(col);
			for (j = 0, size = uncertainCellList.size(); j < size; j++) {
				CellElement uncertainCell = uncertainCellList.get(j);
				CellElement endCell = uncertainList.get(j);
				WriteCellElement wce = sourceSheet.getWriteCellElement(
						isVertical ? endCell.getColumn() : (endCell.getColumn() + col),
						isVertical ? (endCell.getRow() + col) : endCell.getRow());
				Object value = uncertainCell == null ? null : uncertainCell.getValue();
				// 空值不需要进行解析操作
				if (value != null) {
					setValue4ExcelImport(wce, value, writeList, sourceSheet);
				}

			}
		}
	}

	/**
	 * 表里面所有数据都导完之后才能计算公式和条件属性的状态.
	 */
	private static void recalculateAfterImport(WriteWorkBook sourceBook, int reportCount,
			Map<String, Object> parameterMap, List<WriteCellElement>[] lists, TableDataSource tableData) {
		// Every paired report is recalculated with the parameters, even one with no queued cells.
		// Present values are then computed with a calculator that resolves cell values and knows
		// the report and the table data.
		for (int i = 0; i < reportCount; i++) {
			WriteECReport report = sourceBook.getWriteReport(i);
			report.recalculate(null, parameterMap);
			List<WriteCellElement> writeCellList = lists[i];
			if (writeCellList == null || writeCellList.isEmpty()) {
				continue;
			}
			Calculator c = Calculator.createCalculator();
			c.pushNameSpace(SimpleCellValueNameSpace.getInstance());
			c.setAttribute(Report.class, report);
			c.setAttribute(TableDataSource.class, tableData);
			int size = writeCellList.size();
			for (int item = 0; item < size; item++) {
				WriteCellElement wce = writeCellList.get(item);
				wce.setPresentValue(wce.getPresent().present(wce.getValue(), c));
			}
		}
	}

	/**
	 * Modes: 1 fits row height, 2 fits column width and 3 defers to the report setting.
	 */
	private static boolean fitHeight(int adjustModel) {
		return adjustModel == 1;
	}

	private static boolean fitWidth(int adjustModel) {
		return adjustModel == 2;
	}

	private static boolean fitDefault(int adjustModel) {
		return adjustModel == 3;
	}

	/**
	 * Used for cells without GUI attributes, so the report's mode alone decides.
	 */
	private static void shrinkWithGlobalAttr(int adjustType, BoxCell cellElement, WriteECReport sourceSheet) {
		if (fitHeight(adjustType)) {
			sourceSheet.shrinkTOFitRowHeightForCellElement(cellElement);
		} else if (fitWidth(adjustType)) {
			sourceSheet.shrinkTOFitColumnWidthForCellElement(cellElement);
		}
	}

	/**
	 * A cell's own mode wins, and its default mode 3 falls back to the report mode. With report
	 * mode 1 and cell mode 3 the height is fitted, and with report mode 2 and cell mode 1 the
	 * height is still fitted.
	 */
	private static void shrinkWithSelfAttr(int adjustType, BoxCell cellElement, WriteECReport sourceSheet,
			int cellAttrType) {
		if (shrinkHeight(adjustType, cellAttrType)) {
			sourceSheet.shrinkTOFitRowHeightForCellElement(cellElement);
		} else if (shrinkWidth(adjustType, cellAttrType)) {
			sourceSheet.shrinkTOFitColumnWidthForCellElement(cellElement);
		}
	}

	private static boolean shrinkWidth(int adjustType, int cellAttrType) {
		return (fitWidth(adjustType) && fitDefault(cellAttrType))
				|| fitWidth(cellAttrType);
	}

	private static boolean shrinkHeight(int adjustType, int cellAttrType) {
		return (fitHeight(adjustType) && fitDefault(cellAttrType))
				|| fitHeight(cellAttrType);
	}

	/**
	 * excel导入之后进行尺寸的修改.
	 *
	 */
	private static void modifySizeAfterImport(WriteWorkBook adapter) {

		// Visits every report of the book, not only the paired ones, and casts each cell to
		// BoxCell.
		int reportCount = adapter.getReportCount();

		int adjustType = 0;

		for (int i = 0; i < reportCount; i++) {
			WriteECReport sourceSheet = (WriteECReport) adapter.getReport(i);
			adjustType = ReportUtils.getReportSettings(sourceSheet).getShrinkToFitMode();
			Iterator<?> iter = sourceSheet.cellIterator();
			while (iter.hasNext()) {
				BoxCell cellElement = (BoxCell) iter.next();
				CellGUIAttr cellAttr = cellElement.getCellGUIAttr();
				if (cellAttr == null) {
					shrinkWithGlobalAttr(adjustType, cellElement, sourceSheet);
					continue;
				}
				int cellAttrType = cellAttr.getAdjustMode();
				shrinkWithSelfAttr(adjustType, cellElement, sourceSheet, cellAttrType);
			}
		}
	}

	/**
	 * Finds where Excel data ends by locating the static cells that follow the expansion. Excel
	 * lines are scanned from the bottom for the first key's text at its position. Only the lowest
	 * line whose first key matches is tried: if its other keys differ, MAX_VALUE comes back
	 * without trying higher lines.
	 */
	private static int matchReportToVerify(ECReport expanBook, int lastRc1, int dimension1, List<CellElement> keyColumnList,
			boolean isVertical) throws Exception {
		int offsetRC2 = Integer.MAX_VALUE;
		if (lastRc1 < 0 || keyColumnList.isEmpty()) {
			return offsetRC2;
		}
		CellElement startCell = keyColumnList.get(0);
		for (int i = dimension1 - 1; i >= 0; i--) {
			CellElement lastCell = getExcelCell4Import(expanBook, startCell.getColumn(),
					startCell.getRow(), i, isVertical);
			if (lastCell == null) {
				continue;
			}
			Object value = lastCell.getValue();
			if (value == null) {
				continue;
			}

			if (!ComparatorUtils.equals(value.toString().trim(), startCell.getValue().toString().trim())) {
				// 对应的判断行不相等.
				continue;
			}
			int verifyResult = 0;
			if (keyColumnList.size() > 1) {
				// verifyResult 记录定式规则相匹配的结果
				int lenCell = keyColumnList.size();
				/*
				 * 第一行中的excel坐标已经等于cpt的坐标.对于第二行,计算偏差后的二维坐标值
				 */
				for (int s = 1; s < lenCell; s++) {
					CellElement oneCell = keyColumnList.get(s);
					// sameRow holds a column and sameColumn a row, each shifted by the key's
					// offset from the first key.
					int sameRow = lastCell.getColumn() + oneCell.getColumn() - startCell.getColumn();
					int sameColumn = lastCell.getRow() + oneCell.getRow() - startCell.getRow();
					CellElement oneExcelCell = expanBook.getCellElement(sameRow, sameColumn);
					if (oneExcelCell == null) {
						verifyResult++;
						if(verifyResult > 0) {
							break;
						}
						continue;
						
					}
					// 判断excelCell是否为一个合并单元格的后半部分
					if (oneExcelCell.getColumn() != sameRow || oneExcelCell.getRow() != sameColumn) {
						verifyResult++;
						if (verifyResult > 0) {
							break;
						}
						continue;
					}
					Object obj = oneExcelCell.getValue();
					if (obj == null
							|| !ComparatorUtils.equals(obj.toString().trim(), oneCell.getValue().toString().trim())) {
						verifyResult++;
						if (verifyResult > 0) {
							break;
						}
						continue;
					}
				}
			}
			/*
			 * verifyResult = 0 表明校验的元素都匹配, 大于0表明有元素无法匹配, 此时不计算偏移.
			 * 由于遇到不匹配即跳出,verifyResult不可能大于1.
			 */
			if (verifyResult <= 0) {
				offsetRC2 = lastRc1 - (isVertical ? (startCell.getRow()) : (startCell.getColumn())) + i;
				if (offsetRC2 == Integer.MAX_VALUE) {
					throw new WriteExcelImportException(
							Inter.getLocText("FR-Engine-ExcelImport_Write_Match_Error_Info"));
				}
			}
			return offsetRC2;

		}
		return offsetRC2;
	}

	/**
	 * 获取每个不定格上方(纵向)或左方(横向)格子的值作为标题.
	 */
	private static List<String> initWriteTitleList(List<CellElement> uncertains, boolean isVertical, WriteECReport sourceReport) {
		// One title per uncertain cell, at the same index. A missing neighbour gives an empty
		// string.
		int row;
		int column;
		List<String> ans = new ArrayList<>();
		for (int i = 0, size = uncertains.size(); i < size; i++) {

			CellElement uncertain = uncertains.get(i);
			column = uncertain.getColumn();
			row = uncertain.getRow();

			CellElement value = isVertical ? sourceReport.getCellElement(column, row - 1) : sourceReport.getCellElement(column - 1,
					row);
			ans.add(i, value == null ? "" : Utils.objectToString(value.getValue()));
		}
		return ans;
	}

	private static int matchReportForLocation(WriteECReport sourceSheet, ECReport expanBook,
			Point[] startCRArray, List<CellElement> uncertains, CellElement cell,boolean isVertical) throws Exception {
		List<String> titles = null;
		boolean[] containForBooleans = { false, false };
		int lastColRow = -1;
		try {
			// Titles come from the form, positions from Excel, and the return value is the last
			// line that matched as a title.
			titles = initWriteTitleList(uncertains, isVertical, sourceSheet);
			lastColRow = getExcelStartRC(expanBook, titles, isVertical, containForBooleans,
					startCRArray,lastColRow);
			// With no matching line, all positions are cleared and -1 is returned, so the caller
			// falls back to positions relative to the form.
			if (!containForBooleans[0]) {
				for (int i = 0; i < startCRArray.length; i++) {
					startCRArray[i] = null;
				}
				return -1;
			}
		} catch (Exception e) {
			// On an exception the result is -1, and unmatched positions become (-1, -1) below.
			lastColRow = -1;
		}

		for (int i = 0; i < startCRArray.length; i++) {
			if (startCRArray[i] == null) {
				// 若Excel中不包含此点,则赋初始值为-1
				startCRArray[i] = new Point(-1, -1);
			}
		}

		return lastColRow;
	}

	/**
	 * 根据标题是否包含寻求起始格子
	 * <p>
	 * 查找Excel的宽度
	 */
	private static int getExcelStartRC(ECReport expanBook, List<String> titles, boolean isVertical,
			boolean[] containForBooleans, Point[] startCRArray,  int lastColRow) {
		int bigRow = isVertical ? expanBook.getRowCount() : expanBook.getColumnCount();
		int maxRightCount = isVertical ? expanBook.getColumnCount() : expanBook.getRowCount();
		int lastSureCounter = 0;// 设最后正确的点,避免最后一行出现错误点的bug.
		int containCount = 0;
		int containAmount = titles.size() == 1 ? 0 : 1;
		for (int i = 0; i < bigRow; i++) {
			containCount = 0;
			boolean[] containOffset = new boolean[maxRightCount];
			//record the point which covered and used.
			Map<Integer, Point> iCellToPoint = new HashMap<>();
			for (int j = 0; j < maxRightCount; j++) {
				containCount = validEachCellMatch(containCount, containOffset, expanBook, titles, isVertical, i, j,iCellToPoint);
			}
			if (containCount > containAmount && containCount >= lastSureCounter) {
				containForBooleans[0] = true;
				// to match the situation like 4,4,4,4,4,4(Excel).
				pushOffsetPoints(iCellToPoint, startCRArray);
				lastSureCounter = containCount;
				if (FRContext.getLogger().isLoggable(Level.CONFIG)) {
					FRContext.getLogger().info(Inter.getLocText("FR-Engine-Excel_Title_Match") + (i + 1));
				}
			} else {
				if (containForBooleans[0]) {
					lastColRow = i - 1;
					break;
				}
			}
		}

		return lastColRow;
	}

	/**
	 * @Title: pushOffsetPoints @Description: 把坐标数据push到startCRArray中.
	 */
	private static void pushOffsetPoints(Map<Integer, Point> iCellToPoint, Point[] startCRArray) {
		// Only the positions matched on this line are overwritten, so earlier lines' positions
		// remain for titles not seen here.
		for (Integer key : iCellToPoint.keySet()) {
			startCRArray[key] = iCellToPoint.get(key);
		}
	}

	/**
	 * 统计每个元素的坐标(即点i匹配到了cpt中的第几个元素),且返回改点是否在cpt中的集合中. count 代表匹配程度,matchWithAnySelf 表示点i是否在cpt中.
	 */
	private static int validEachCellMatch(int count, boolean[] containOffset, ECReport expanBook, List<String> titles,
			boolean isVertical, int i, int j, Map<Integer, Point> iCellToPoint) {
		// Looks at the cell at line i and cross position j, skipping null or empty text. On a
		// title match it increments the count, marks the title as used for this line and stores
		// the point as (row, column).
		CellElement jCell = isVertical ? expanBook.getCellElement(j, i) : expanBook.getCellElement(i, j);
		if (jCell == null) {
			return count;
		}

		Object value = jCell.getValue();
		if (value == null) {
			return count;
		}
		String excelTitle = Utils.objectToString(value);
		if(StringUtils.isEmpty(excelTitle)) {
			return count;
		}
		int offSet = checkTitleContains(titles, 0, excelTitle, containOffset);
		if (offSet != -1) {
			count++;
			// 防止重复匹配
			if (offSet < containOffset.length) {
				containOffset[offSet] = true;
			}
			// 保存坐标点, 使构建目标单元格的行列坐标更方便
			iCellToPoint.put(new Integer(offSet), isVertical ? new Point(i, j) : new Point(j, i));
		}
		return count;
	}

	/**
	 * 返回的是位置,-1代表不包含. offSet为1代表从上面看cpt到每个cpt元素. 描述的是excel的元素在从左往右的数组定式规则中是位于哪个位置.
	 *
	 */
	private static int checkTitleContains(List<String> titles, int offSet, String excelTitle, boolean[] offSetArray) {
		// Matches the first unused copy of a repeated title. With titles {Qty, Qty, Price}, the
		// first Qty gives 0, the second recurses past index 0 and gives 1, and a third finds no
		// Qty after index 1 and gives -1.
		int len = titles.indexOf(excelTitle);
		if (len == -1) {
			return -1;
		}
		int checkPosition = len + offSet;
		if (checkPosition < offSetArray.length && offSetArray[checkPosition]) {
			// 偏移之后的坐标点已被匹配过,继续在后面的标题中查找相同标题.
			return checkTitleContains(titles.subList(len + 1, titles.size()), checkPosition + 1, excelTitle,
					offSetArray);
		}
		return checkPosition;
	}

	/**
	 * 获得图片数组，将HSSFPictureData 和  EscherClientAnchorRecord 聚合为 ExcelPicture
	 * @param xwb HSSFWorkbook
	 * @return List<ExcelPicture>
	 */
	public static List<ExcelPicture> getAllPictures(HSSFWorkbook xwb) {
		// Built once for the whole workbook, and each picture keeps the sheet whose anchor it was
		// paired with.
		List<ExcelPicture> res = new ArrayList<>();

		List<?> pictures = xwb.getAllPictures();
		List<ClientAnchorInfo> clientAnchorRecords = getClientAnchorRecords(xwb);
		// Pictures and anchors are paired by position, the anchors in sheet order. A count
		// mismatch is logged, and only pictures that have an anchor at their position are kept.
		if (pictures.size() != clientAnchorRecords.size()) {
			FRContext.getLogger().error("Error Happens On Picture Analysis");
		}
		for (int i = 0; i < pictures.size() && i < clientAnchorRecords.size(); i++) {
			HSSFPictureData pictureData = (HSSFPictureData) pictures.get(i);
			ClientAnchorInfo clientAnchorInfo = clientAnchorRecords.get(i);
			HSSFSheet sheet = clientAnchorInfo.sheet;
			EscherClientAnchorRecord anchor = clientAnchorInfo.clientAnchorRecord;
			ExcelPicture picture = new ExcelPicture(xwb, sheet, pictureData, anchor);
			res.add(picture);
		}

		return res;
	}

	/**
	 * 对每一个sheet取EscherAggregate 调用getEscherRecords(),取到EscherSpRecord转型为 EscherClientAnchorRecord.获取所有的List<EscherClientAnchorRecord>
	 *
	 * @param xwb HSSFWorkbook
	 * @return List<ClientAnchorInfo>
	 */
	private static List<ClientAnchorInfo> getClientAnchorRecords(HSSFWorkbook xwb) {
		// Sheets are visited in order and each drawing aggregate's records are searched
		// depth-first, which gives the anchor order that getAllPictures pairs by.
		List<ClientAnchorInfo> clientAnchorInfos = new ArrayList<>();

		int sheetCount = xwb.getNumberOfSheets();
		for (int i = 0; i < sheetCount; i++) {
			HSSFSheet sheet = xwb.getSheetAt(i);
			EscherAggregate ea = sheet.getDrawingEscherAggregate();

			if (ea != null) {
				for (EscherRecord er : (List<EscherRecord>) ea.getEscherRecords()) {
					getClientAnchorRecords(sheet, er, 1, clientAnchorInfos);
				}
			}
		}

		return clientAnchorInfos;
	}

	/**
	 * 获取EscherRecord下的所有EscherClientAnchorRecord并保存其所在的sheet.
	 * @param sheet       HSSFSheet
	 * @param escherRecord  EscherRecord
	 * @param depth    int
	 * @param clientAnchorInfos List<ClientAnchorInfo>
	 */
	private static void getClientAnchorRecords(HSSFSheet sheet, EscherRecord escherRecord, int depth, List<ClientAnchorInfo> clientAnchorInfos) {

		// An anchor is kept when its parent record is a picture-frame shape. Any child with
		// children of its own is searched recursively, whatever its type.
		for (EscherRecord er : (List<EscherRecord>) escherRecord.getChildRecords()) {
			if (er instanceof EscherClientAnchorRecord && isPicture(escherRecord)) {
				clientAnchorInfos.add(new ClientAnchorInfo(sheet, (EscherClientAnchorRecord) er));
			}

			if (er.getChildRecords().size() > 0) {
				getClientAnchorRecords(sheet, er, depth + 1, clientAnchorInfos);
			}
		}
	}

	/**
	 * Whether the shape is a picture frame (shape type 75), not a comment or another drawing,
	 * whose anchors would be paired with the pictures too.
	 */
	private static boolean isPicture(EscherRecord shape) {
		// The shape type is held in the options bits above the low four, and only the first
		// EscherSpRecord child is checked.
		for (Object child : shape.getChildRecords()) {
			if (child instanceof EscherSpRecord) {
				return ((EscherSpRecord) child).getOptions() >> 4 == 75;
			}
		}
		return false;
	}

	/**
	 * 保存 EscherClientAnchorRecord,及其所在的sheet
	 *
	 */
	private static class ClientAnchorInfo {
		/**
		 * Links an anchor to the sheet it came from. The fields are read directly by
		 * getAllPictures.
		 */
		public HSSFSheet sheet;
		public EscherClientAnchorRecord clientAnchorRecord;

		public ClientAnchorInfo(HSSFSheet sheet, EscherClientAnchorRecord clientAnchorRecord) {
			this.sheet = sheet;
			this.clientAnchorRecord = clientAnchorRecord;
		}
	}

	/**
	 * 继承自AbstractExcelPicture
	 *
	 */
	public static class ExcelPicture extends AbstractExcelPicture {

		/**
		 * Holds a picture's sheet and raw bytes. The anchor is stored in the inherited
		 * clientAnchor field, and dealWithImage places the image using the getLeftTopColumnRow
		 * method that this class inherits.
		 */
		private final HSSFWorkbook xwb;
		private final HSSFSheet sheet;
		private final HSSFPictureData pictureData;

		public ExcelPicture(HSSFWorkbook xwb, HSSFSheet sheet, HSSFPictureData pictureData, EscherClientAnchorRecord clientAnchor) {
			this.xwb = xwb;
			this.sheet = sheet;
			this.pictureData = pictureData;
			this.clientAnchor = clientAnchor;
		}

		/**
		 * dealWithImage compares this sheet with the sheet being imported.
		 */
		public HSSFSheet getSheet() {
			return sheet;
		}

		/**
		 * Raw image bytes, decoded by BaseUtils.readImage in dealWithImage.
		 */
		@Override
		public byte[] getData() {
			return pictureData.getData();
		}
	}
}
