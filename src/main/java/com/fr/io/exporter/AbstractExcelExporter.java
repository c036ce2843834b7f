/*
 * Provides the shared machinery that concrete Excel exporters build on. exportBook walks a result
 * workbook's sheets, unwraps packed reports and hands each element-case report to the subclass's
 * innerExportReports; a report with only floating elements is first placed in a one-cell sheet.
 * While a subclass writes cells, the helpers here turn values into Excel content (formulas, HTML
 * rich text, images, vertical text), map styles, fonts, borders and alignment onto POI wrapper
 * calls, anchor floating elements to cells and add page breaks. One exporter instance carries
 * state across sheets: the font cache in hssfFontHash, the page-break count in totalBreak, and the
 * hidden-cell tool that setAttr4ECReportSIL publishes to formula functions through the calculator.
 */
package com.fr.io.exporter;

import com.fr.base.BaseUtils;
import com.fr.base.CustomConfigManager;
import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.ResultFormula;
import com.fr.base.Style;
import com.fr.base.TextFormat;
import com.fr.base.Utils;
import com.fr.cache.list.IntList;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRFont;
import com.fr.general.Inter;
import com.fr.general.PageCalObj;
import com.fr.io.attr.ReportExportAttr;
import com.fr.io.exporter.poi.wrapper.POICellAction;
import com.fr.io.exporter.poi.wrapper.POICellStyleAction;
import com.fr.io.exporter.poi.wrapper.POIClientAnchorAction;
import com.fr.io.exporter.poi.wrapper.POIFontAction;
import com.fr.io.exporter.poi.wrapper.POIHeaderFooterAction;
import com.fr.io.exporter.poi.wrapper.POIPatriarchAction;
import com.fr.io.exporter.poi.wrapper.POIPrintSetupAction;
import com.fr.io.exporter.poi.wrapper.POIRichStringAction;
import com.fr.io.exporter.poi.wrapper.POISheetAction;
import com.fr.io.exporter.poi.wrapper.POIWorkbookAction;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.parser.FRLexer;
import com.fr.parser.FRParser;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DefaultPageCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.cell.cellattr.core.CellUtils;
import com.fr.report.cell.cellattr.core.RichChar;
import com.fr.report.cell.cellattr.core.RichText;
import com.fr.report.cell.cellattr.core.RichTextConverter;
import com.fr.report.core.PackedReport;
import com.fr.report.core.PaintUtils;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ExportConstants;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.ExcelExportCellValueProvider;
import com.fr.stable.script.ExTool;
import com.fr.stable.script.Expression;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;
import com.fr.web.core.utils.ExportUtils;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Excel导出接口
 */
public abstract class AbstractExcelExporter<T> extends AbstractAppExporter<T> {
    /**
     * Height in points that setDefaultFont gives the workbook's first font.
     */
    protected static final short DEFAULT_FONT = 11;
    public static final short DEFAULT_COL_WIDTH = 9;
    public static final int PICTURE_TYPE_PNG = 6;
    public static final int EXCEL_EXPORT_RESOLUTION = 96;
    /**
     * Wrapped in double quotes, so a formula that receives this text reads it as a string literal
     * holding the localized error message.
     */
    public static final String FORMULA_ERROR = "\"FR(" + Inter.getLocText("FR-Engine-Excel_formula_error") + "!)\"";
    protected static final int MAX_PROPER_FONT = 14;//excel中自适应去掉14以上的字体
    /**
     * Scale used by adjustProperFontSize on fonts above MAX_PROPER_FONT: a 20pt font becomes
     * (int)(20 * 0.95) = 19.
     */
    protected static final double FONT_SCALE = 0.95;//字体缩小比例
    private static final int DEFAULT_FONT_SIZE = 11;
    private static final short TEXT_FORMAT = (short) 0X31;
    private static final int CHAR_CODE1 = 164;
    private static final int CHAR_CODE2 = 65509;
    /**
     * Multiplier from a font size to the value passed to setFontHeight: size 12 becomes 240.
     */
    private static final int FONT_SIZE_RATE = 20;

    //临时excel的设置----------begin------------------
    public static final short A3_PAGE_SIZE = (short) 8;
    public static final short A6_PAGE_SIZE = (short) 70;
    public static final short B4_PAGE_SIZE = (short) 12;
    public static final short B5_PAGE_SIZE = (short) 13;
    public static final short NOTE_PAGE_SIZE = (short) 18;
    public static final short LEDGER_PAGE_SIZE = (short) 4;

    //临时excel的设置----------end------------------

    private static final int SHEET_COUNT_LIMIT = 1000;

    /**
     * Holds paper settings for subclasses; nothing in this class reads it.
     */
    protected List paperSettingList = null;
    /**
     * Cache of workbook fonts keyed by the adapter's wrapped font object. createSimpleFont fills
     * it so equal source fonts share one POI font instead of creating a new one per cell.
     */
    protected HashMap hssfFontHash = new HashMap();
    protected HashMap hssfCellStyleHash = new HashMap();

    /**
     * Integer list of colors available to subclasses for palette handling.
     */
    protected IntList colorList = new IntList();
    /**
     * Comment maps set from outside through setPostilMap; the array is stored as given.
     */
    protected Map[] columnRowPostileMaps = null;
    /**
     * Shared hidden row/column tool. setAttr4ECReportSIL re-points it to each report in turn, so
     * its contents always describe the report being exported at that moment.
     */
    protected ExcelHiddenCellsTool ex_tool = new ExcelHiddenCellsTool();//解析函数
    /**
     * 中心格270度角度
     */
    protected static final int ROTATION_UPPER = 90;
    /**
     * 中心格90度角度
     */
    protected static final int ROTATION_DOWN = -90;
    public static final double HANDRED = 100.00D;
    public static final int DEFAULT_SCALE = 1;
    public static final int HEIGHT_LIMIT = 120;
    public static final int EIGHTH = 80;

    /**
     * Number of page breaks written so far by setColumnRowBreak. It is never reset here, so the
     * count covers every sheet this instance exports.
     */
    protected int totalBreak;
    /**
     * Sheet indexes selected for export. Stored here for subclasses; exportBook takes its own
     * sheetIndexes argument instead.
     */
    protected int[] sheets2Export = null;

    /**
     * 输出结果报表
     *
     * @param out    输出流
     * @param result 多sheet报表｜打印区域报表列表
     * @throws Exception 导出excel异常
     */
    public abstract void export(OutputStream out, ResultWorkBook result) throws Exception;

    /**
     * 从配置的取Excel单元格的格式, 便于覆盖重写
     *
     * @param book   workbook
     * @param format 格式
     * @return 单元格的格式
     */
    protected abstract short getFormat(POIWorkbookAction book, String format);

    /**
     * 输出报表
     *
     * @param book     book, poi的workbook
     * @param font     java字体
     * @return POI字体
     */
    protected abstract POIFontAction createFont(POIWorkbookAction book, Font font);

    /**
     * 导出设置的文字倾斜角度
     *
     * @param style 样式
     * @return 倾斜角度
     */
    protected abstract short getRotation(Style style);

    /**
     * 浮动元素 X 轴显示位置
     *
     * @param columnWidth 列宽（像素）
     * @return 返回多少显示位置
     */
    protected abstract int getFloatLeftMax(double columnWidth);

    /**
     * 浮动元素 Y 轴显示位置
     *
     * @param rowHeight 行高（像素）
     * @return 返回多少显示位置
     */
    protected abstract int getFloatTopMax(double rowHeight);

    /**
     * Stores the array reference as passed; a null array means no selection was set.
     */
    public void setSheets2Export(int[] sheets2Export) {
        this.sheets2Export = sheets2Export;
    }

    /**
     * 处理竖排文字，字符串之间加入换行符
     *
     * @param ovalue 处理的值
     * @param style  单元格所用样式
     * @param width  宽度
     * @param height 高度
     * @return 本方法要处理的值
     */
    protected Object checkValueVertical(Object ovalue, Style style, int width, int height) {
        // Empty or null-converted text is returned unchanged as the original object, so an image
        // or number that converts to an empty string passes through untouched.
        String value = Utils.objectToString(ovalue);
        if (StringUtils.isEmpty(value)) {
            return ovalue;
        }
        // Splits the text into lines that fit the cell's width and height at the export
        // resolution, using the font scaled to that resolution. Joining them with "\n" yields an
        // explicit line per entry, e.g. ["a","b","c"] becomes "a\nb\nc", with no trailing newline.
        List lineTextList = BaseUtils.getLineTextList(value, style, style.getFRFont().applyResolutionNP(EXCEL_EXPORT_RESOLUTION), height, width, EXCEL_EXPORT_RESOLUTION);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lineTextList.size(); i++) {
            String temStr = (i == lineTextList.size() - 1) ? "" : "\n";
            sb.append(lineTextList.get(i)).append(temStr);
        }
        return sb.toString();
    }

    // 文本样式 2、3 为控件图片
    protected boolean isShowAsImage(int textStyle, CellGUIAttr cellGUIAttr) {
        // Text styles 2 and 3 always count as images, whatever the GUI attribute says; any other
        // style depends on the cell's own show-as-image flag.
        return textStyle == 2
                || textStyle == 3
                || cellGUIAttr.isShowAsImage();
    }

    /**
     * 处理隐藏行列。
     *
     * @param fatherCord 父单元格
     * @param length     父格长度 ， 可能为行高也可能为列宽
     * @param hiddenList 隐藏行列 List, 可能是隐藏行List 也可能是隐藏列 List
     * @return int[0] 处理后的上层单元格所占的行数或列数
     * int[1] 处理后本单元格所占的行数或列数
     */
    protected int[] dealWithHiddenCR(int fatherCord, int length, IntList hiddenList) {
        // Index 0 starts as the parent coordinate and index 1 as the span. Each hidden index
        // before the parent shifts the start back by one; each hidden index inside [fatherCord,
        // fatherCord + length) shrinks the span. For example, fatherCord 3, length 4 and hidden
        // {1, 4, 6, 9} give {2, 2}: 1 moves the start, 4 and 6 shrink the span, and 9 is past the
        // range.
        int[] newLeng = new int[2];
        newLeng[0] = fatherCord;
        newLeng[1] = length;
        for (int i = 0; i < hiddenList.size(); i++) {
            int hiddenCord = hiddenList.get(i);
            if (hiddenCord >= fatherCord && hiddenCord < fatherCord + length) {
                newLeng[1] -= 1;
            } else if (hiddenCord < fatherCord) {
                newLeng[0] -= 1;
            }
        }
        return newLeng;
    }

    /**
     * Chooses between the calculated transfer text and a compact range. When hidden cells are
     * involved or the formula is not a plain single-range SUM, the transfer text is used, falling
     * back to the formula's original content when that text is only "=". Otherwise the
     * comma-separated list is collapsed to its first and last entries: "B7,C7,D7" becomes "B7:D7".
     */
    protected String dealWithSumFormula(String formulaStr, Object r_formula, Formula f, boolean containHiddenCell) {
        String fv = ((ResultFormula) r_formula).getTransferContent();
        String newFs;
        if (containHiddenCell || !checkSumValid(formulaStr, fv)) {
            newFs = fv;
            newFs = (ComparatorUtils.equals(newFs, "=")) ? f.getContent() : newFs;
        } else {
            String[] vs = fv.split(",");
            newFs = vs[0] + ":" + vs[vs.length - 1];
        }
        return newFs;
    }

    /**
     * Accepts only a formula that, after spaces are removed and letters upper-cased, contains
     * "=SUM(", has a colon, and splits on parentheses, colons and commas into exactly three
     * pieces, e.g. "=SUM(B7:E7)" gives "=SUM", "B7", "E7". The calculated value must also contain
     * a comma. Any exception during the check counts as not valid.
     */
    private boolean checkSumValid(String f, String v) {
        try {
            String nf = StringUtils.perfectStart(f, "=").replaceAll(" ", "").toUpperCase();
            return nf.indexOf("=SUM(") != -1
                    && f.indexOf(":") != -1
                    && f.split("[(:,)]").length == 3// 因为输入f="SUM(B7:E7)-F8"结果也是这个样子的
                    && v.indexOf(",") != -1;// 必须整个的公式是辅助的，不是插入公式，包含,号的肯定是别的格的不是case内的
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 使用真实的格式, 检查真实的数值值
     *
     * @param format 格式
     * @param value  值
     * @return 检查后的值
     */
    protected Object checkNumberFormat(Format format, Object value) {
        // Delegates to the shared export utility so this and other exporters convert values the
        // same way under a real format.
        return ExportUtils.checkNumberFormat(format, value);
    }

    /**
     * 将报表和单元格隐藏列表传递给工具类
     *
     * @param calculator 计算上下文
     * @param rht        隐藏行列表
     * @param cwt        隐藏列列表
     * @param ec         ElementCase报表工作簿
     */
    protected void setAttr4ECReportSIL(Calculator calculator, IntList rht, IntList cwt, ElementCase ec) {
        // Publishing the tool under ExTool.TAG is how formula functions evaluated with this
        // calculator see the hidden rows and columns. The HhMap is cleared on each call so a map
        // built for an earlier report is not carried into this one.
        calculator.setAttribute(ExTool.TAG, this.ex_tool);// 函数中使用
        this.ex_tool.setRowHiddenList(rht);
        this.ex_tool.setColHiddenList(cwt);
        this.ex_tool.setReport((Report) ec);
        this.ex_tool.setHhMap(null);
    }

    /**
     * 设置批注映射
     *
     * @param columnRowPostileMaps 批注映射
     */
    public void setPostilMap(Map[] columnRowPostileMaps) {
        // Replaces any earlier maps; the array is kept by reference.
        this.columnRowPostileMaps = columnRowPostileMaps;
    }

    /**
     * 写入公式内容
     *
     * @param poiCellAction cell处理函数
     * @param formula       公式内容
     */
    protected void dealWithFormula(POICellAction poiCellAction, String formula) {
        // 单元格类型 0: 数值, 1: 字符串, 2: 公式
        if (!checkInvalidFormula(formula)) {
            // A formula the FR parser rejects is written as plain text with a leading "=", so the
            // cell shows it but Excel does not evaluate it.
            poiCellAction.setCellType(1);
            poiCellAction.setCellValue("=" + formula);
            return;
        }

        // 由于权限设置 | 公式等原因 不能直接插入, 如果出错则改为字符串
        try {

            // Cell type 2 is set before the formula so POI treats the cell as a formula cell; a
            // failure from POI for unsupported syntax is caught below.
            poiCellAction.setCellType(2);
            poiCellAction.setCellFormula(formula);

            // After POI stores the formula it is read back. When the stored text differs from the
            // input (case ignored) and the input does not look like a sheet-qualified reference,
            // i.e. text, "!", letters, then digits, the cell is switched to type 1 and the
            // mismatch is logged.
            if (!formula.equalsIgnoreCase(poiCellAction.getCellFormula())
                    && !formula.matches(".+![\\w&&[\\D]]+\\d+.*")) {
                poiCellAction.setCellType(1);
                poiCellAction.setCellFormula(formula);

                FRContext.getLogger().error(Inter.getLocText("FR-Engine-NS_export_excelFormula") + formula);
            }
        } catch (Exception exp) {//格式类型错误等
            FRContext.getLogger().error(Inter.getLocText("FR-Engine-NS_export_excelFormula") + formula);
            // 引用了被隐藏到sheet 不能保全
            if (formula.indexOf("[!0") != -1) {
                poiCellAction.setCellType(0);
                poiCellAction.setCellValue(0D);
            } else {//格式类型错误 引用的sheet页不存在等等
                poiCellAction.setCellType(1);
                poiCellAction.setCellValue("=" + formula);
            }
        }

    }

    /**
     * 获取设置所设置的Excel密码
     *
     * @param wb workbook
     * @return 获取Excel打开密码
     */
    protected String getPassword(ResultWorkBook wb) {
        // Returns null when the workbook has no export attributes or no Excel-specific attributes,
        // and otherwise whatever password the settings hold.
        String passWord = null;
        ReportExportAttr reportExportAttr = wb.getReportExportAttr();
        if (reportExportAttr != null && reportExportAttr.getExcelExportAttr() != null) {
            passWord = reportExportAttr.getExcelExportAttr().getPassword();
        }
        return passWord;
    }

    /**
     * 设置sheet页的名称 ， 可能会被重写
     *
     * @param poiWorkbookAction workbook操作.
     * @param reportName        报表的名称
     */
    protected void setSheetName(POIWorkbookAction poiWorkbookAction, String reportName) {
        // Kept as an instance method so subclasses can override sheet naming; the default
        // delegates to the shared utility.
        ExportUtils.setSheetName(poiWorkbookAction, reportName);
    }

    /**
     * 处理打印设置
     *
     * @param poiPrintSetup poi printSet接口
     * @param size          纸张大小
     * @param orientation   纸张方向
     * @param rsp           设置provider.
     */
    protected void dealWithPrintSetUp(POIPrintSetupAction poiPrintSetup, PaperSize size, int orientation, ReportSettingsProvider rsp) {
        // Overridable hook; paper size, orientation and print settings are applied by the shared
        // utility.
        ExportUtils.dealWithPrintSetUp(poiPrintSetup, size, orientation, rsp);
    }

    /**
     * 处理Excel单元格边距和对齐方式
     *
     * @param poiSheetAction poi操作的 sheet
     * @param rsp            设置provider.
     * @param margin         页边距.
     */
    protected void dealWithAlignAndMargin(POISheetAction poiSheetAction, ReportSettingsProvider rsp, Margin margin) {
        // Overridable hook that applies page alignment and margins through the shared utility.
        ExportUtils.dealWithAlignAndMargin(poiSheetAction, rsp, margin);
    }

    /**
     * 处理背景图片
     *
     * @param wholeSheetWrapper wholeSheetWrapper
     * @param anchor            anchor
     * @param patriarch         drawPatriarch 的快捷方式
     * @param style             样式
     * @param width             画布宽
     * @param height            画布高
     * @param buffImg           buffImg
     * @param workbook          hssfWorkbook
     */
    protected void dealWithBufferImage(Object wholeSheetWrapper, POIClientAnchorAction anchor, POIPatriarchAction patriarch, Style style, int width, int height, BufferedImage buffImg, POIWorkbookAction workbook) {
        // The style, width and height arguments are available to overrides; the default ignores
        // them and passes only the image, anchor, patriarch and workbook on.
        ExportUtils.dealWithBufferImage(wholeSheetWrapper, anchor, patriarch, buffImg, workbook);
    }

    /**
     * 处理纯文本和html输出的普通字体
     *
     * @param workbook workbook
     * @param font     font
     * @param hssfFont hssfFont
     * @param munuFont 默认字体名
     * @return 一个字体
     */
    protected POIFontAction createSimpleFont(POIWorkbookAction workbook, FontAdapter font, POIFontAction hssfFont, String munuFont) {
        // Looks up a cached POI font by the adapter's wrapped font. On a miss a new workbook font
        // is created and cached, so later calls for an equal font reuse it. Every attribute below
        // is then written onto the font whether it came from the cache or not.
        hssfFont.setFont(hssfFontHash.get(font.getPackee()));
        if (hssfFont.getFont() == null) {
            hssfFont.setFont(workbook.createFont());
            hssfFontHash.put(font.getPackee(), hssfFont.getFont());
        }

        // Size is multiplied by FONT_SIZE_RATE and cast to short: a 10.5 size gives 210.
        hssfFont.setFontHeight((short) (font.getSize() * FONT_SIZE_RATE));
        // 字体名为unknown时使用默认字体
        hssfFont.setFontName((ComparatorUtils.equals(font.getName(), "unknown")) ? munuFont : font.getName());

        if (font.isBold()) {
            hssfFont.setBoldweight((short) 700);
        } else {
            hssfFont.setBoldweight((short) 400);
        }

        if (font.isItalic()) {
            hssfFont.setItalic(true);
        } else {
            hssfFont.setItalic(false);
        }
        return hssfFont;
    }

    /**
     * 构建复杂FR字体
     *
     * @param frFont    fr 字体对象
     * @param hssfFont  POIFontAction
     */
    protected void createComplexFont4FR(FRFont frFont, POIFontAction hssfFont) {
        // Attributes are only ever turned on here, never off, so the caller's POI font must start
        // from a cleared state for unset flags to stay unset. Superscript is checked after
        // subscript, so when both are set the type offset ends as 1.
        if (frFont.isStrikethrough()) {
            hssfFont.setStrikeout(true);
        }

        // 2: 下标
        if (frFont.isSubscript()) {
            hssfFont.setTypeOffset((short) 2);
        }

        // 1: 上标
        if (frFont.isSuperscript()) {
            hssfFont.setTypeOffset((short) 1);
        }

        // Underlines with a line size of 0, 1 or 2 map to the same byte; any other size leaves the
        // underline as it was.
        int lineSize = GraphHelper.getLineStyleSize(frFont.getUnderline());
        if (lineSize == 0) {
            hssfFont.setUnderline((byte) 0);
        } else if (lineSize == 1) {
            hssfFont.setUnderline((byte) 1);
        } else if (lineSize == 2) {
            hssfFont.setUnderline((byte) 2);
        }
    }

    /**
     * * 设置单元格格式
     *
     * @param workbook     HSSFWorkbook
     * @param cellstyle    HSSFCellStyle
     * @param style        Style
     */
    protected void executeCellStyle(POIWorkbookAction workbook, POICellStyleAction cellstyle, Style style) {
        // A DecimalFormat or SimpleDateFormat is converted through the subclass's getFormat using
        // its pattern; a TextFormat uses the fixed TEXT_FORMAT index. A null or other format
        // leaves the data format untouched.
        Format format = style.getFormat();

        if (null != format) {

            // In decimal patterns the generic currency sign U+00A4 is replaced by U+FFE5 before
            // lookup.
            if (format instanceof DecimalFormat) {
                // poi规定，￥为默认的符号，不需要转。
                cellstyle.setDataFormat(this.getFormat(workbook, ((DecimalFormat) format).toPattern().replace('\u00A4', '\uFFE5')));
            } else if (format instanceof SimpleDateFormat) {
                cellstyle.setDataFormat(this.getFormat(workbook, ((SimpleDateFormat) format).toPattern()));
            } else if (format instanceof TextFormat) {
                cellstyle.setDataFormat(TEXT_FORMAT);
            }

        }

        // The font comes from the subclass and is attached only when it is not null.
        POIFontAction hssfFont = createFont(workbook, style.getFRFont());
        if (hssfFont != null) {
            cellstyle.setFont(hssfFont);
        }
        // Each side's border code goes through getMapBorder, so codes outside 1..13 become 0.
        cellstyle.setBorderTop(getMapBorder(style.getBorderTop()));
        cellstyle.setBorderLeft(getMapBorder(style.getBorderLeft()));
        cellstyle.setBorderBottom(getMapBorder(style.getBorderBottom()));
        cellstyle.setBorderRight(getMapBorder(style.getBorderRight()));
        // Only text style 0 wraps; every other text style turns wrapping off.
        cellstyle.setWrapText(style.getTextStyle() == 0);
        cellstyle.setRotation(getRotation(style));

        //对齐方式
        int horizontal = BaseUtils.getAlignment4Horizontal(style);
        // Horizontal values 2, 0 and 4 map to alignment 1, 2 and 3. Any other value leaves the
        // style's alignment as POI had it.
        if (horizontal == 2) {
            cellstyle.setAlignment((short) 1);
        } else if (horizontal == 0) {
            cellstyle.setAlignment((short) 2);
        } else if (horizontal == 4) {
            cellstyle.setAlignment((short) 3);
        }

        // Vertical values 1, 0 and 3 map to 0, 1 and 2; value 6 and any other value set nothing.
        if (style.getVerticalAlignment() == 1) {
            cellstyle.setVerticalAlignment((short) 0);
        } else if (style.getVerticalAlignment() == 0) {
            cellstyle.setVerticalAlignment((short) 1);
        } else if (style.getVerticalAlignment() == 3) {
            cellstyle.setVerticalAlignment((short) 2);
        } else if (style.getVerticalAlignment() == 6) {
            //拉伸 设计器Excel预览时，可以拉伸时，这边Excel导出暂时无此功能
        }
    }

    /**
     * 边框样式映射为Excel边框样式
     *
     * @param border 边框
     * @return short 0 - 13
     */
    protected short getMapBorder(int border) {
        // Codes 1 through 13 pass through unchanged and anything else, including negatives, yields
        // 0.
        if (border == 1) {
            return 1;
        } else if (border == 2) {
            return 2;
        } else if (border == 3) {
            return 3;
        } else if (border == 4) {
            return 4;
        } else if (border == 5) {
            return 5;
        } else if (border == 6) {
            return 6;
        } else if (border == 7) {
            return 7;
        } else if (border == 8) {
            return 8;
        } else if (border == 9) {
            return 9;
        } else if (border == 10) {
            return 10;
        } else if (border == 11) {
            return 11;
        } else if (border == 12) {
            return 12;
        } else if (border == 13) {
            return 13;
        }
        return 0;
    }

    /**
     * Returns the picture index the utility assigns after adding the image to the workbook; IO
     * failures propagate to the caller.
     */
    protected int loadPicture(BufferedImage image, POIWorkbookAction workbook) throws IOException {
        return ExportUtils.loadPicture(image, workbook);
    }

    /**
     * 设置打印设置中的页眉
     *
     * @param hf   hf
     * @param rhfp rhfp
     */
    protected void applyReportHFHeader(ReportHFProvider rhfp, POIHeaderFooterAction hf) {
        // Delegates header text and layout to the shared utility; the footer uses a matching hook
        // below.
        ExportUtils.applyReportHFHeader(rhfp, hf);
    }

    /**
     * 设置打印设置中的页脚
     *
     * @param hf   hf
     * @param rhfp rhfp
     */
    protected void applyReportHFFooter(ReportHFProvider rhfp, POIHeaderFooterAction hf) {
        // Delegates footer text and layout to the shared utility, as the header hook does.
        ExportUtils.applyReportHFFooter(rhfp, hf);
    }

    /**
     * 检查公式
     *
     * @param f 公式
     * @return 是否能解析
     */
    protected boolean checkInvalidFormula(String f) {
        // Returns true when the FR lexer and parser yield an expression, i.e. the text is
        // parseable, and false when parsing throws or returns null. dealWithFormula writes a
        // formula cell only in the true case.
        StringReader reader = new StringReader(f);
        FRLexer lexer = new FRLexer(reader);
        FRParser syntax = new FRParser(lexer);
        Expression exp = null;
        try {
            exp = syntax.parse();
        } catch (Exception e) {
        }
        return exp != null;
    }

    /**
     * 设置默认的字体
     *
     * @param workbook 工作簿
     */
    protected void setDefaultFont(POIWorkbookAction workbook) {
        // Changes the workbook's font at index 0 in place: character set 1, DEFAULT_FONT points
        // and the localized Song typeface name.
        POIFontAction font = workbook.getFontAt((short) 0);
        font.setCharSet((byte) 1);
        font.setFontHeightInPoints(DEFAULT_FONT);
        font.setFontName(Inter.getLocText("FR-Base-Song_TypeFace"));
    }

    /**
     * Same as the full overload with a null index array, so every sheet is exported.
     */
    protected void exportBook(ResultWorkBook wb, POIWorkbookAction workBook, List formulaCells, List<String> formulaTexts, List<Report> reportList, boolean isVP) throws Exception {
        exportBook(wb, workBook, formulaCells, formulaTexts, reportList, isVP, null);
    }

    /**
     * reportList must start empty. Each loop pass appends one report and then writes its unwrapped
     * form back at index i, so index i must be the entry just appended for the lists to stay
     * aligned with sheet numbers.
     */
    protected void exportBook(ResultWorkBook wb, POIWorkbookAction workBook, List formulaCells, List<String> formulaTexts, List<Report> reportList, boolean isVP, int[] sheetIndexes) throws Exception {
        // The count is read once and used by both loops, so both cover the same sheets.
        int count = wb.getReportCount();
        for (int i = 0; i < count; i++) {
            Report elementCase = wb.getReport(i);
            // PackedReport layers are peeled until a non-packed report remains; the unwrapped
            // report replaces the packed one in the list other sheets may consult.
            reportList.add(elementCase);
            while (elementCase instanceof PackedReport) {
                elementCase = ((PackedReport) elementCase).getPackee();
                reportList.set(i, elementCase);
            }
        }

        // sheetIndexes 为需要导出的sheet页的索引，为null时全部导出
        for (int i = 0; i < count; i++) {
            // A null sheetIndexes exports every sheet; otherwise only the listed indexes are
            // exported.
            if (sheetIndexes == null || ArrayUtils.contains(sheetIndexes, i)) {
                // The whole reportList is passed on, so sheets that were not selected are still
                // reachable, for example through cross-sheet references.
                processResultEC(reportList.get(i), wb, workBook, formulaCells, formulaTexts, reportList, i);
            }
        }
    }

    /**
     * Skips anything that is not a ResultECReport. Widgets are turned into images before the check
     * for cells, so that check sees the processed report.
     */
    private void processResultEC(Object o, ResultWorkBook wb, POIWorkbookAction workBook, List formulaCells, List<String> formulaTexts, List<Report> reportList, int i) {
        if (!(o instanceof ResultECReport)) {
            return;
        }
        ResultECReport ec = (ResultECReport) o;
        //将单元格内的控件处理成图片
        ec = ec.processWidgetAsImage(ec);
        // When the report has at least one cell it is exported as is.
        if (ec.cellIterator().hasNext()) {
            innerExportReports(ec, wb, workBook, formulaCells, formulaTexts, reportList, i);
        } else {
            //没有单元格时只导出浮动元素
            PageRWorkSheet ps = new PageRWorkSheet();
            Iterator floatElements = ec.floatIterator();
            while (floatElements.hasNext()) {
                FloatElement fe = (FloatElement) floatElements.next();
                ps.addFloatElement(fe);
            }
            // With no cells, float elements are copied into a new PageRWorkSheet that also gets
            // one empty cell at column 0, row 0, giving innerExportReports a cell to iterate.
            DefaultPageCellElement c = new DefaultPageCellElement(0, 0, StringUtils.EMPTY);
            ps.addCellElement(c);
            ec = ps;
            innerExportReports(ec, wb, workBook, formulaCells, formulaTexts, reportList, i);
        }
    }

    /**
     * 把超过14号的字体，调整到比例大小
     *
     * @param cellStyle ：单元格样式
     * @return 调整过的单元格样式
     */
    protected Style adjustProperFontSize(Style cellStyle) {
        // Only fonts larger than MAX_PROPER_FONT and with text style 0 are shrunk, and the size is
        // truncated: 16 becomes 15, while 14 and below stay as they are.
        FRFont font = cellStyle.getFRFont();
        int fontSize = font.getSize();
        // A new derived style is returned instead of changing the given one, so the caller's style
        // object is left as it was.
        if (fontSize > MAX_PROPER_FONT && cellStyle.getTextStyle() == 0) {
            return cellStyle.deriveFRFont(font.applySize((int) (fontSize * FONT_SCALE)));
        }

        return cellStyle;
    }

    /**
     * Subclasses write the cells and float elements of one report into the workbook here; i is the
     * sheet index from the workbook loop.
     */
    protected abstract void innerExportReports(ResultECReport ec, ResultWorkBook wb, POIWorkbookAction workBook, List formulaCells, List<String> formulaTexts, List<Report> reportList, int i);

    /**
     * Delegates line-break conversion to the shared utility.
     */
    protected String replaceNewLineChar(String value) {
        return ExportUtils.replaceNewLineChar(value);
    }

    /**
     * excel坐标定位
     *
     * @param element    浮动元素
     * @param rowHeights 行高
     * @param colWidths  列宽
     * @param ec         报表
     * @param value      浮动元素的值
     * @return 浮动元素在excel中的位置
     */
    protected POIPictureLocation locateFloatElementInExcel(FloatElement element, DynamicUnitList rowHeights, DynamicUnitList colWidths, ElementCase ec, Object value) {
        // Returns the end cell as a Point at index 0 and two units at indexes 1 and 2. Those units
        // are converted to pixels below and passed on as the element's width and height, measured
        // against the end cell.
        Object[] os = ReportHelper.calculateLastColumnAndRowOfFloatElement(ec, element);

        //浮动元素距离左上的长度、高度
        long lffu = element.getLeftDistance().toFU();
        // Distances are converted to FU units first and then to whole pixels at the export
        // resolution.
        long tffu = element.getTopDistance().toFU();
        long oleffu = ((UNIT) os[1]).toFU();
        long otoffu = ((UNIT) os[2]).toFU();
        // The start cell is the column and row under the element's top-left corner.
        Point beginColumnAndRow = ReportHelper.calculateStartColumnAndRowOfFloatElement(ec, element);
        int scolumn = beginColumnAndRow.x, srow = beginColumnAndRow.y;
        int ecolumn = ((Point) os[0]).x, erow = ((Point) os[0]).y;
        //转换为点
        int ll = FU.getInstance(lffu).toPixI(EXCEL_EXPORT_RESOLUTION);
        // Pixel distance from the sheet's top edge to the element's top.
        int lt = FU.getInstance(tffu).toPixI(EXCEL_EXPORT_RESOLUTION);
        int wr = FU.getInstance(oleffu).toPixI(EXCEL_EXPORT_RESOLUTION);
        int hb = FU.getInstance(otoffu).toPixI(EXCEL_EXPORT_RESOLUTION);

        //单元格下的偏移

        int offsetLeft = 0;
        // The loops sum the pixel widths of columns 0..scolumn-1 and the heights of rows
        // 0..srow-1. For example, scolumn 2 with widths 64 and 80 gives offsetLeft 144.
        int offsetTop = 0;
        // A start column of 0 skips the loop and leaves the offset at 0.
        int i = scolumn;
        while (i > 0) {
            // The widths of columns 0..scolumn-1: where the start column begins.
            offsetLeft += colWidths.get(i - 1).toPixD(EXCEL_EXPORT_RESOLUTION);
            i -= 1;
        }
        int j = srow;
        while (j > 0) {
            // As with columns, the heights of the rows above the start row.
            offsetTop += rowHeights.get(j - 1).toPixD(EXCEL_EXPORT_RESOLUTION);
            j -= 1;
        }

        // The in-cell offset is the element's distance minus the start cell's offset, clamped to 0
        // from below: ll 160 with offsetLeft 144 gives 16, and ll 100 gives 0.
        return locateFloatElementInExcel(rowHeights, colWidths, ecolumn, erow, wr, hb, scolumn, srow, ll > offsetLeft ? ll - offsetLeft : 0, lt > offsetTop ? lt - offsetTop : 0, os);
    }

    /**
     * excel坐标定位
     *
     * @param rowHeights 行高
     * @param colWidths  列宽
     * @param ecolumn    终止列
     * @param erow       终止行
     * @param wr         浮动元素像素宽度
     * @param hb         浮动元素像素高度
     * @param scolumn    起始列
     * @param srow       起始行
     * @param llOffset   起始列内的左偏移
     * @param ltOffset   起始行内的上偏移
     * @param os         浮动元素在excel中的位置
     * @return 浮动元素在excel中的位置
     */
    private POIPictureLocation locateFloatElementInExcel(DynamicUnitList rowHeights, DynamicUnitList colWidths, int ecolumn, int erow, int wr, int hb, int scolumn, int srow, int llOffset, int ltOffset, Object[] os) {
        // 起始列（行）在excel中的左偏移（上偏移）

        double startColumnWidth = colWidths.get(scolumn).toPixD(EXCEL_EXPORT_RESOLUTION);
        // The pixel sizes of the start and end cells set the scale for converting pixel offsets
        // into the subclass's anchor units.
        double startRowHeight = rowHeights.get(srow).toPixD(EXCEL_EXPORT_RESOLUTION);

        // 终止列（行）在excel中占据的宽（高）

        double endColumnWidth = colWidths.get(ecolumn).toPixD(EXCEL_EXPORT_RESOLUTION);
        double endRowHeight = rowHeights.get(erow).toPixD(EXCEL_EXPORT_RESOLUTION);

        // 1024*255 (x,y)
        int floatLeftMax = getFloatLeftMax(startColumnWidth);
        // The maximum anchor offsets come from the subclass; the existing note gives 1024 across
        // and 255 down as typical ranges.
        int floatTopMax = getFloatTopMax(startRowHeight);

        int endFloatLeftMax = getFloatLeftMax(endColumnWidth);
        int endFloatTopMax = getFloatTopMax(endRowHeight);

        // 浮动原始XY坐标
        int dx1 = (int) (new Double(llOffset) / startColumnWidth * floatLeftMax);
        // Pixel offsets are scaled proportionally into anchor units: a 16px offset in a 100px
        // column with a maximum of 1024 gives (int)(16 / 100 * 1024) = 163.
        int dy1 = (int) (new Double(ltOffset) / startRowHeight * floatTopMax);

        // 浮动终止XY坐标
        int dx2 = (int) (new Double(wr) / endColumnWidth * endFloatLeftMax);
        // The end offsets scale the element's width and height from indexes 1 and 2 of os against
        // the end cell's size and maximum.
        int dy2 = (int) (new Double(hb) / endRowHeight * endFloatTopMax);

        // Start offsets are capped at the start cell's maximum, so an offset larger than its cell
        // stays at the cell's edge.
        int left = dx1 < floatLeftMax ? dx1 : floatLeftMax;
        int top = dy1 < floatTopMax ? dy1 : floatTopMax;
        int right = dx2 < floatLeftMax ? dx2 : endFloatLeftMax;
        int bottom = dy2 < floatTopMax ? dy2 : endFloatTopMax;

        // Columns are cast to short for the anchor, so column indexes must fit in a short; rows
        // stay int.
        return new POIPictureLocation(left, top, right, bottom, (short) scolumn, srow, (short) ((Point) os[0]).x, ((Point) os[0]).y);
    }

    /**
     * 处理分页预览
     *
     * @param element         单元格
     * @param poiSheetAction  sheet
     * @param column          起始列
     * @param row             起始行
     * @param lastColumnIndex 终止列
     * @param lastRowIndex    终止行
     */
    protected void setColumnRowBreak(CellElement element, POISheetAction poiSheetAction, int column, int row, int lastColumnIndex, int lastRowIndex) {
        // Once more than SHEET_COUNT_LIMIT breaks have been written by this instance, no further
        // breaks are added for any sheet.
        if (totalBreak > SHEET_COUNT_LIMIT) {
            return;
        }

        // Cells without page attributes add no breaks.
        CellPageAttr page = element.getCellPageAttr();

        if (page == null) {
            return;
        }

        // A break before column 0 or row 0 is skipped. A break after the last allowed column or row
        // is skipped as well, since nothing follows it.
        if (page.isPageBeforeColumn() && column > 0) {
            totalBreak++;
            poiSheetAction.setColumnBreak((short) (column - 1));
        }

        // A column break after the last exportable column is not written; otherwise the break goes
        // after lastColumnIndex. A before-break for column 5 is written as a break after column 4.
        if (page.isPageAfterColumn() && lastColumnIndex < ExportConstants.MAX_COLS - 1) {
            totalBreak++;
            poiSheetAction.setColumnBreak((short) (lastColumnIndex));
        }

        if (page.isPageBeforeRow() && row > 0) {
            totalBreak++;
            poiSheetAction.setRowBreak(row - 1);
        }

        // Row breaks follow the same rules: before row r means a break after row r - 1, and an
        // after-break at the last exportable row is dropped.
        if (page.isPageAfterRow() && lastRowIndex < ExportConstants.MAX_ROWS - 1) {
            totalBreak++;
            poiSheetAction.setRowBreak(lastRowIndex);
        }
    }

    /**
     * HTML 转 RichTextString
     *
     * @param book         book
     * @param htmlContent  html
     * @param baseStyle    样式
     * @return 文档
     * @throws Exception 转换异常
     */
    protected POIRichStringAction html2HSSFRichTextString(POIWorkbookAction book, String htmlContent, Style baseStyle) throws Exception {
        // The HTML is converted to rich text whose characters each carry a font; the string is
        // created from the plain content first and fonts are applied over it afterwards.
        RichText rText = RichTextConverter.html2RichText(htmlContent, baseStyle);
        POIRichStringAction rString = initRichString(rText.getContent());
        // prevPos and pos mark the half-open range each run covers: runs of length 3 and 5 get
        // fonts on [0, 3) and [3, 8).
        int prevPos = 0, pos = 0;
        Iterator iter = rText.charIterator();

        // Each run goes through createFont, so runs with equal fonts can reuse cached workbook
        // fonts where the subclass supports it.
        while (iter.hasNext()) {
            RichChar richChar = (RichChar) iter.next();
            pos += richChar.getTextLength();
            POIFontAction font = createFont(book, richChar.getFont());
            rString.applyFont(prevPos, pos, font);
            prevPos = pos;
        }
        return rString;
    }

    /**
     * @param book      book
     * @param wholeSheetWrapper value
     * @param style 样式
     * @param width      宽度
     * @param height     高度
     * @return 文档
     */
    protected Object evalHtmlContent(POIWorkbookAction book, Object wholeSheetWrapper, Style style, int width, int height) {
        // Conversion errors are logged and leave the string null, which leads to the image
        // fallback below instead of a failure.
        POIRichStringAction string = null;
        try {

            String html = Utils.objectToString(wholeSheetWrapper);
            string = html2HSSFRichTextString(book, html, style);
        } catch (Exception e) {
            FRContext.getLogger().error(Inter.getLocText("FR-Engine-NS_export_excelHtml"));
        }

        // When conversion fails or yields no plain text, the HTML is drawn into an image of the
        // given width and height; otherwise the POI rich string is returned.
        if (string == null || StringUtils.isEmpty(string.getPureContent())) {
            return PaintUtils.createHTMLContentBufferedImage(wholeSheetWrapper.toString(), new Rectangle(width, height), 1, 1, style);
        } else {
            return string.getRichString();
        }
    }

    /**
     * Subclasses create the rich string type that matches their workbook format.
     */
    protected abstract POIRichStringAction initRichString(String content);

    /**
     * 如果单元格内的值为 Formula => 计算公式
     *
     * @param o                 值
     * @param exportHidedRow    是否导出隐藏行
     * @param exportHidedColumn 是否导出隐藏列
     * @param formulaCells      公式单元格list
     * @param cell              单元格
     * @param calculator        计算执行环境
     * @param formulaTexts      公式list
     */
    protected abstract Object evalFormulaValue(Object o, boolean exportHidedRow, boolean exportHidedColumn, List formulaCells, POICellAction cell, Calculator calculator, List formulaTexts);

    /**
     * Produces the value to write into one cell. Formulas go to the subclass; page-calculation
     * objects are replaced by the cell's raw value; other values are resolved and may become an
     * image, an empty string, rich text or line-broken vertical text. Every value then passes
     * through each registered cell-value provider.
     */
    protected Object evalCellValue(CellElement cellElement, boolean exportHidedRow, boolean exportHidedColumn, List formulaCells, POICellAction cell, Calculator calculator, Style cellStyle, List formulaTexts, CellGUIAttr cellGUIAttr, DynamicUnitList rowHeights, DynamicUnitList colWidths, int column, int row, int columnSpan, int rowSpan, POIWorkbookAction book) {
        Object value;

        // A null show value is treated as an empty string, so the checks below never see null from
        // this source.
        Object o = cellElement.getShowValue();
        if (o == null) {
            o = "";
        }

        if (o instanceof Formula) {
            value = evalFormulaValue(o, exportHidedRow, exportHidedColumn, formulaCells, cell, calculator, formulaTexts);
        } else if (o instanceof PageCalObj) {
            // The displayed value is replaced with the cell's underlying value, which is written
            // without the image, HTML or vertical handling below.
            o = cellElement.getValue();
            value = o;
        } else {
            // The text style is read once and reused by the image check.
            int textStyle = cellStyle.getTextStyle();
            boolean showAsImage = cellGUIAttr.isShowAsImage();
            value = Utils.resolveOtherValue(o, showAsImage);// 生成图片操作
            // Width and height span every merged column and row from the cell's start, in whole
            // pixels at the export resolution; image, HTML and vertical-text conversion all use
            // them.
            int width = colWidths.getRangeValue(column, column + columnSpan).toPixI(EXCEL_EXPORT_RESOLUTION);
            int height = rowHeights.getRangeValue(row, row + rowSpan).toPixI(EXCEL_EXPORT_RESOLUTION);
            // The image is made here only when the global full-image export option is off.
            if (isShowAsImage(textStyle, cellGUIAttr) && !CustomConfigManager.getInstance().isExportFullImg4Excel()) {
                value = CellUtils.value2ImageWithBackground(value, EXCEL_EXPORT_RESOLUTION, cellStyle, width, height);
            }
            // Download cells always export as an empty string, replacing any image made above.
            if (cellGUIAttr.isShowAsDownload()) {
                value = StringUtils.EMPTY;//在excel中处理成空字符串
            }
            // HTML conversion runs on the value left by the steps above and may return rich text
            // or an image.
            if (cellGUIAttr.isShowAsHTML()) {
                value = evalHtmlContent(book, value, cellStyle, width, height);
            }
            // 1: 竖排文字
            if (cellStyle.getVerticalText() == 1) {
                // Vertical text is applied last, so it works on whatever value the earlier steps
                // produced.
                value = checkValueVertical(value, cellStyle, width, height);
            }
        }

        // Providers registered under "ExcelExportCellValueProvider" run in the set's iteration
        // order, each receiving the value returned by the previous one, so the last provider has
        // the final say.
        Set<ExcelExportCellValueProvider> extraClassManagerSet = (Set<ExcelExportCellValueProvider>) ExtraClassManager.getInstance().getArray("ExcelExportCellValueProvider");
        for (ExcelExportCellValueProvider provider : extraClassManagerSet) {
            value = provider.getCellValue(cellElement, value, calculator);
        }
        return value;
    }

    /**
     * Lets createSimpleFont work with both AWT fonts and the text-library fonts. getPackee returns
     * the wrapped font, which serves as the key of the font cache.
     */
    public static interface FontAdapter {
        boolean equals(Object o);

        Object getPackee();

        boolean isBold();

        boolean isItalic();

        float getSize();

        String getName();
    }

    /**
     * Wraps an AWT font; the size is the font's integer point size widened to float.
     */
    public static class JavaFontAdapter implements FontAdapter {

        private Font font = null;

        public JavaFontAdapter(Font font) {
            this.font = font;
        }

        @Override
        public float getSize() {
            return font.getSize();
        }

        @Override
        public boolean isBold() {
            return font.isBold();
        }

        @Override
        public boolean isItalic() {
            return font.isItalic();
        }

        public boolean equals(Object o) {
            return ComparatorUtils.equals(font, o);
        }

        @Override
        public String getName() {
            return font.getName();
        }

        @Override
        public Object getPackee() {
            return font;
        }
    }

    /**
     * Wraps a font from the bundled text library; the name it reports is the font's family name.
     */
    protected static class TextFontAdapter implements FontAdapter {

        private com.fr.third.com.lowagie.text.Font font = null;

        protected TextFontAdapter(com.fr.third.com.lowagie.text.Font font) {
            this.font = font;
        }

        @Override
        public float getSize() {
            return font.getSize();
        }

        @Override
        public boolean isBold() {
            return font.isBold();
        }

        @Override
        public boolean isItalic() {
            return font.isItalic();
        }

        @Override
        public boolean equals(Object o) {
            // Compares the wrapped font with the argument directly, not with another adapter's
            // wrapped font.
            return ComparatorUtils.equals(font, o);
        }

        @Override
        public String getName() {
            // The family name is used as the font name, so two fonts that differ only in style
            // report the same name.
            return font.getFamilyname();
        }

        @Override
        public Object getPackee() {
            return font;
        }
    }
}
