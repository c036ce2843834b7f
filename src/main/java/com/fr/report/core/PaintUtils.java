/*
 * Paints designer-grid cells and float elements and measures text for report layout.
 * paintGridCellContent draws small colored triangle marks on a cell's corners to show its
 * attributes. Each mark helper returns whether it drew, so the caller can advance a per-corner
 * index and place the next mark beside it; the cell value is painted last. The text helpers turn a
 * string into a line count, either wrapped by pixel width or split only at explicit breaks, and
 * the preferred-height methods multiply that count by font height and spacing. clipBlockValue
 * splits text into lines and keeps those at least half inside a visible band, and barcode drawing,
 * HTML rendering and a shared font-attribute cache complete the utilities.
 */
package com.fr.report.core;

import com.fr.base.BaseUtils;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.base.Utils;
import com.fr.base.background.ColorBackground;
import com.fr.base.chart.BaseChartPainter;
import com.fr.data.DataUtils;
import com.fr.data.condition.ListCondition;
import com.fr.general.Background;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRFont;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.BarcodeAttr;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.core.CellUtils;
import com.fr.report.cell.cellattr.core.ResultSubReport;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.cell.painter.barcode.BarcodeException;
import com.fr.report.cell.painter.barcode.BarcodeImpl;
import com.fr.report.cell.painter.barcode.core.BarCodeUtils;
import com.fr.stable.CoreConstants;
import com.fr.stable.fun.FontProcessor;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.FU;
import com.fr.stable.unit.PT;
import com.fr.stable.unit.UNIT;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class PaintUtils {
    /**
     * Side length in pixels of each triangular corner mark; a mark at index k is shifted k*6
     * pixels from its corner, so the third top-left mark spans x 12 to 18.
     */
    public static final int CELL_MARK_SIZE = 6;
    public static final Color CELL_HIGHT_LIGHT_MARK_COLOR = new Color(255, 0, 55);
    public static final Color CELL_PRESENT_MARK_COLOR = new Color(0, 255, 200);
    public static final Color CELL_PAGINATION_MARK_COLOR = new Color(55, 255, 0);
    public static final Color CELL_RESULT_MARK_COLOR = new Color(200, 0, 255);
    public static final Color CELL_CONDITION_FILTER_MARK_COLOR = new Color(255, 200, 0);
    public static final Color CELL_PARAMETER_FILTER_MARK_CONLR = new Color(0, 55, 255);
    public static final Color CELL_DIRECTION_MARK_COLOR = Color.gray;

    /**
     * Extra pixels added to the measured text width in getPreferredWidth before the 96 dpi
     * conversion.
     */
    private static final int UNIT_SIZE = 4;
    /**
     * Maps a Font to its attribute map for createFontAttributeMap; entries are never removed, and
     * Hashtable's synchronized methods let several painting threads share it.
     */
    private static Hashtable fontAttributeMapCache = new Hashtable();

    private PaintUtils() {

    }

    ///////////////////////////paint cell//////////////////////////////////////////////////
    public static void paintGridCellContent(Graphics2D g2d, TemplateCellElement cellElement, int width, int height, int resolution) {
        // One counter per corner: otherIndex for top-left marks, paginationIndex for top-right
        // marks growing leftward, and leftBottomIndex for bottom-left filter marks. A counter is
        // bumped only when its helper returns true, so the next mark lands beside the previous one
        // instead of on top of it.
        int paginationIndex = 0;
        int otherIndex = 0;
        int leftBottomIndex = 0;
        if (paintHighlightGroupMarkWhenExsit(g2d, cellElement, otherIndex)) {
            otherIndex++;
        }

        if (paintPresentMarkWhenExsit(g2d, cellElement, otherIndex)) {
            otherIndex++;
        }

        if (paintPaginationMarkWhenExsit(g2d, cellElement, width, paginationIndex)) {
            paginationIndex++;
        }
        // The widget icon and the expand arrow use fixed positions and take no index.
        paintWidgetMarkWhenExsit(g2d, cellElement, width, height);
        paintExpandMarkWhenExsit(g2d, cellElement);

        // Marks from here on depend on the value; a null value stops after the attribute-based
        // marks and paints no content.
        Object val = cellElement.getValue();
        if (val == null) {
            return;
        }

        // The result mark shares the top-right counter, so with a pagination mark already at index
        // 0 it is drawn one mark further left: for width 80 its points are (73,0), (73,6) and
        // (67,0).
        if (paintResultMarkWhenExsit(g2d, val, width, paginationIndex)) {
            paginationIndex++;
        }

        //paint parameters、condition
        if (paintDSColumnParametermarkWhenExsit(g2d, val, height, leftBottomIndex)) {
            leftBottomIndex++;
        }
        if (paintDSColumnConditionmarkWhenExsit(g2d, val, height, leftBottomIndex)) {
            leftBottomIndex++;
        }

        // Formulas are painted by their content text, not by their result.
        if (val instanceof Formula) {
            val = ((Formula) val).getContent();
        }
        if (val instanceof ResultSubReport) {
            // Sub-report cells show a fixed icon instead of their content, scaled to at most 16 by
            // 16 pixels and aligned by the cell style.
            BufferedImage img = BaseUtils.readImage("/com/fr/base/images/report/painter/subReport.png");
            com.fr.base.GraphHelper.paintImage(g2d, width, height, img, 1, BaseUtils.getAlignment4Horizontal(cellElement.getStyle(), img), cellElement.getStyle().getVerticalAlignment(),
                    width > 16 ? 16 : width, height > 16 ? 16 : height);
        } else {
            // Content is painted after every mark, so text can cover a mark where the two overlap.
            Style.paintContent(g2d, val, cellElement.getStyle(), width, height, resolution);
        }
    }

    /**
     * Top-left triangle with corners (0,0), (0,6) and (6,0), drawn when the cell has a non-empty
     * highlight group; the previous paint is restored so the caller keeps its color.
     */
    private static boolean paintHighlightGroupMarkWhenExsit(Graphics2D g2d, TemplateCellElement cellElement, int index) {
        if (cellElement.getHighlightGroup() != null && cellElement.getHighlightGroup().size() > 0) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_HIGHT_LIGHT_MARK_COLOR);
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
            gp.moveTo(0, 0);
            gp.lineTo(0, CELL_MARK_SIZE);
            gp.lineTo(CELL_MARK_SIZE, 0);
            GraphHelper.fill(g2d, gp);
            g2d.setPaint(p);
            return true;
        }
        return false;
    }

    /**
     * Present mark: the same triangle shifted right by index*6, so at index 1 it spans x 6 to 12.
     */
    private static boolean paintPresentMarkWhenExsit(Graphics2D g2d, TemplateCellElement cellElement, int index) {
        if (cellElement.getPresent() != null) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_PRESENT_MARK_COLOR);
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
            gp.moveTo(0 + index * CELL_MARK_SIZE, 0);
            gp.lineTo(0 + index * CELL_MARK_SIZE, CELL_MARK_SIZE);
            gp.lineTo(CELL_MARK_SIZE + index * CELL_MARK_SIZE, 0);
            GraphHelper.fill(g2d, gp);
            g2d.setPaint(p);
            return true;
        }
        return false;
    }

    /**
     * Pagination mark: its right angle sits at the top-right corner, one pixel in from the right
     * edge, and it is shifted left by paginationIndex*6; for width 50 at index 0 the points are
     * (49,0), (49,6) and (43,0).
     */
    private static boolean paintPaginationMarkWhenExsit(Graphics2D g2d, TemplateCellElement cellElement, int width, int paginationIndex) {
        if (isRightTopMarker(cellElement)) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_PAGINATION_MARK_COLOR);
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
            gp.moveTo(width - 1 - paginationIndex * CELL_MARK_SIZE, 0);
            gp.lineTo(width - 1 - paginationIndex * CELL_MARK_SIZE, CELL_MARK_SIZE);
            gp.lineTo(width - 1 - (paginationIndex + 1) * CELL_MARK_SIZE, 0);
            GraphHelper.fill(g2d, gp);
            g2d.setPaint(p);
            return true;
        }
        return false;
    }

    /**
     * True when the cell has page attributes with any of the four page-break flags set, before or
     * after its row or column.
     */
    private static boolean isRightTopMarker(TemplateCellElement cellElement) {
        return (cellElement.getCellPageAttr() != null) &&
                (cellElement.getCellPageAttr().isPageAfterColumn() || cellElement
                        .getCellPageAttr().isPageBeforeColumn()
                        || cellElement.getCellPageAttr().isPageAfterRow() || cellElement
                        .getCellPageAttr().isPageBeforeRow());
    }

    /**
     * Drawn only for a DSColumn whose result is non-null and not the literal "$$$"; it uses the
     * same geometry and counter as the pagination mark but its own color.
     */
    private static boolean paintResultMarkWhenExsit(Graphics2D g2d, Object val, int width, int paginationIndex) {
        if (val instanceof DSColumn && ((DSColumn) val).getResult() != null
                && !ComparatorUtils.equals(((DSColumn) val).getResult(), "$$$")) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_RESULT_MARK_COLOR);
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
            gp.moveTo(width - paginationIndex * CELL_MARK_SIZE - 1, 0);
            gp.lineTo(width - paginationIndex * CELL_MARK_SIZE - 1,CELL_MARK_SIZE);
            gp.lineTo(width - (paginationIndex + 1) * CELL_MARK_SIZE - 1, 0);
            GraphHelper.fill(g2d, gp);
            g2d.setPaint(p);
            return true;
        }
        return false;
    }

    /**
     * Draws the icon for the widget's class in a 15-pixel square at the bottom-right corner at 67
     * percent opacity, then sets the composite to full-opacity SRC_OVER for the painting that
     * follows.
     */
    private static void paintWidgetMarkWhenExsit(Graphics2D g2d, TemplateCellElement cellElement, int width, int height) {
        if (cellElement.getWidget() != null) {
            Image img = ((ImageIcon) ReportUtils.createWidgetIcon(cellElement.getWidget().getClass())).getImage();
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
                    0.67f));
            g2d.drawImage(img, width - 15, height - 15, 15, 15, null);
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        }
    }

    private static void paintExpandMarkWhenExsit(Graphics2D g2d,
                                                 TemplateCellElement cellElement) {
        CellExpandAttr cellExpandAttr = cellElement.getCellExpandAttr();
        if (cellExpandAttr == null) {
            return;
        }

        // TOP_TO_BOTTOM draws a downward arrow at x = 2 and LEFT_TO_RIGHT draws a rightward arrow
        // at y = 2. Any other direction draws nothing.
        if (cellExpandAttr.getDirection() == CellExpandAttr.TOP_TO_BOTTOM) {
            // The three lines form a stem from y 0 to y 5 and two barbs meeting at its tip (2,5).
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_DIRECTION_MARK_COLOR);
            GraphHelper.drawLine(g2d, 2d, 0, 2d, 5);
            GraphHelper.drawLine(g2d, 2d, 5, 0, 2d);
            GraphHelper.drawLine(g2d, 2d, 5, 4, 2d);
            g2d.setPaint(p);
        } else if (cellExpandAttr.getDirection() == CellExpandAttr.LEFT_TO_RIGHT) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_DIRECTION_MARK_COLOR);
            GraphHelper.drawLine(g2d, 0, 2d, 5, 2d);
            GraphHelper.drawLine(g2d, 5, 2d, 2d, 0);
            GraphHelper.drawLine(g2d, 5, 2d, 2d, 4);
            g2d.setPaint(p);
        }
    }

    /**
     * Condition mark: a DSColumn with a condition gets it, except when that condition is a
     * ListCondition with zero join conditions. The triangle has points (index*6, h-1),
     * ((index+1)*6+1, h-1) and (index*6, h-8); at height 20 and index 0 these are (0,19), (7,19)
     * and (0,12).
     */
    private static boolean paintDSColumnConditionmarkWhenExsit(Graphics2D g2d, Object val, int height, int index) {
        if (val instanceof DSColumn
                && ((DSColumn) val).getCondition() != null &&
                (!(((DSColumn) val).getCondition() instanceof ListCondition) || ((ListCondition) ((DSColumn) val).getCondition()).getJoinConditionCount() != 0)) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_CONDITION_FILTER_MARK_COLOR);
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
            gp.moveTo(0 + index * CELL_MARK_SIZE, height - 1);
            gp.lineTo((index + 1) * CELL_MARK_SIZE + 1, height - 1);
            gp.lineTo(0 + index * CELL_MARK_SIZE, height - 2 - CELL_MARK_SIZE);
            GraphHelper.fill(g2d, gp);
            g2d.setPaint(p);
            return true;
        }
        return false;
    }

    /**
     * Parameter mark: the same bottom-left triangle as the condition mark, drawn when the DSColumn
     * has a non-empty parameter array.
     */
    private static boolean paintDSColumnParametermarkWhenExsit(Graphics2D g2d, Object val, int height, int index) {
        if (val instanceof DSColumn && ((DSColumn) val).getParameters() != null && ((DSColumn) val).getParameters().length > 0) {
            Paint p = g2d.getPaint();
            g2d.setPaint(CELL_PARAMETER_FILTER_MARK_CONLR);
            GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
            gp.moveTo(0 + index * CELL_MARK_SIZE, height - 1);
            gp.lineTo((index + 1) * CELL_MARK_SIZE + 1, height - 1);
            gp.lineTo(0 + index * CELL_MARK_SIZE, height - 2 - CELL_MARK_SIZE);
            GraphHelper.fill(g2d, gp);
            g2d.setPaint(p);
            return true;
        }
        return false;
    }

    ////////////////////////////paint element////////////////////////////////////////
    public static void paintFloatElement(Graphics2D g2d, FloatElement fe, int width, int height, int resolution) {
        // The order is background, content, border, so the border stays on top of the content.
        Style.paintBackground(g2d, fe.getStyle(), width, height);

        Object val = fe.getValue();
        if (val instanceof Formula) {
            val = ((Formula) val).getContent();
        }
        // Image values are first composed onto the style's background at the target size and
        // resolution, then painted.
        if (val instanceof Image) {
            val = CellUtils.value2ImageWithBackground(val, resolution, fe.getStyle(), width, height);
        }
        Style.paintContent(g2d, val, fe.getStyle(), width, height, resolution);
        Style.paintBorder(g2d, fe.getStyle(), width, height);
    }

    public static void paintFloatElement(Graphics2D g2d, FloatElement fe, Rectangle screen, Rectangle clip, int resolution) {
        // Clipped variant: paints the raw value without formula unwrapping or image composition,
        // and each step is limited to the clip within the screen rectangle.
        Style.paintBackground(g2d, fe.getStyle(), screen, clip);

        Style.paintContent(g2d, fe.getValue(), resolution, fe.getStyle(), screen, clip);

        Style.paintBorder(g2d, fe.getStyle(), screen, clip);
    }

    public static void paintHTMLContent(Graphics2D g2d, String html, int resolution, Style style, Rectangle screen, Rectangle clip) {
        // The HTML is rendered into an image sized by screen with both alignment arguments set to
        // 0, then painted like any image content.
        Image img = createHTMLContentBufferedImage(html,  screen, 0, 0, style);
        Style.paintContent(g2d, img, resolution, style, screen, clip);
    }

    public static void paintTag(Painter painter, Repository repo, int width, int height, Style style, Tag tag) {
        // Chart painters are emitted as a widget attribute that holds their JSON config at the
        // given size, top-aligned. Every other painter is rasterized at the repository's
        // resolution and embedded as an image tag.
        if (painter instanceof BaseChartPainter) {
            tag.attr("widget", ((BaseChartPainter)painter).createJSONConfig(null,repo,width,height).toString());
            tag.css("vertical-align", "top");
        } else {
            tag.sub(BaseHTMLWriterUtils.createImageTag4RepoWithCheckVml(
                    CellUtils.value2Image(painter, repo.getResolution(), style, width, height), new Dimension(width, height), repo
            ));
        }
    }

     public static BufferedImage createHTMLContentBufferedImage(String html, Rectangle rec, int h_Alignment, int v_Alignment, Style style) {
        return Html2ImageUtils.createHTMLContentBufferedImage(html, rec, h_Alignment, v_Alignment, style);
    }

    public static int getLineTextCount(String text, Style style, FontMetrics fm,
                                       double width, boolean isShowAsHTML) {
        // Rotated text always counts as one line. A non-zero text style selects
        // dealNotWrapTextCount, which splits only at explicit breaks; text style 0 selects
        // width-based wrapping.
        if (style.getRotation() != 0) {
            return 1;
        }

        int n = 0;
        char[] c = text.toCharArray();
        if (style.getTextStyle() != 0) {
            n = dealNotWrapTextCount(c, n);
        } else {
           n=dealWrapTextCount(c, n,style, fm,width);
        }
        return n;
    }

    private static int dealWrapTextCount(char[] c, int n,Style style, FontMetrics fm,
                                         double width) {
        // llen is the width of the current line before the pending segment, and segmentlen is the
        // width of the pending run (a run of letters or digits, or a single other character). flag
        // records whether the line already holds committed content, and n counts completed lines.
        int llen = 0;
        boolean flag = false;
        // Usable width is width minus left padding, left border and right padding, except that a
        // right padding of exactly 2 is not subtracted. With width 100, left padding 2, right
        // padding 5 and border 1 this gives 92; with right padding 2 it gives 97.
        double _width = width
                - style.getPaddingLeft()
                - (style.getPaddingRight() == 2 ? 0 : style
                .getPaddingRight()) - style.getBorderLeftWidth();
        int segmentlen = 0;
        for (int i = 0, len = c.length; i < len; i++) {

            // Consecutive letters or digits form one unbreakable run. When the run alone would
            // exceed the usable width, any pending line content is closed as its own line, then
            // the run is cut, which counts one more line and restarts the run width at zero.
            if (i != 0 && BaseUtils.isNumOrLetter(c[i])
                    && BaseUtils.isNumOrLetter(c[i - 1])) {
                if (segmentlen + fm.charWidth(c[i]) > _width) {
                    if (llen > 0) {
                        flag = false;
                        n++;
                        llen = 0;
                    }

                    n++;
                    segmentlen = 0;
                }
                segmentlen += fm.charWidth(c[i]);
            } else if (isSwitchLine(c, i) || isLN(c, i)) {

                if (isLN(c, i)) {
                    i++;
                }

                if (llen + segmentlen > _width && flag) {
                    n += 2;
                } else {
                    n++;
                }
                llen = 0;
                flag = false;
                segmentlen = 0;
            } else {

                //遇到两个连续的反斜杠时，只计算一个
                if (c[i] == '\\' && i + 1 < c.length) {
                    if (c[i + 1] == '\\') {
                        i++;
                    }
                }
                // Any other character: if adding the pending run would overflow a non-empty line,
                // a new line starts. Its width begins as the punctuation carry when the preceding
                // character is punctuation, and zero otherwise. The pending run then joins the
                // line, and this character becomes the new pending segment.
                if (llen + segmentlen > _width && flag) {

                    n++;
                    llen = isPunctuationAtLineHead(i, c)?dealLineWidthWithPunctuation(i,c,fm):0;
                }
                flag = true;
                llen += segmentlen;
                segmentlen = fm.charWidth(c[i]);
            }
        }

        // The last line counts once, or twice when the pending run no longer fits on it, so empty
        // text still yields 1.
        if (llen + segmentlen > _width && flag) {
            n += 2;
        } else {
            n++;
        }
        return n;
    }

    /**
     * True when i > 1 and c[i-1] is punctuation; in that case dealLineWidthWithPunctuation
     * supplies the starting width of the new line.
     */
    private static boolean isPunctuationAtLineHead(int i,char[] c){
        return i > 1 && BaseUtils.isPunctuation(c[i - 1]);
    }
    /**
     * Sums the character widths from c[i-2] backward through consecutive punctuation, includes the
     * first non-punctuation character it finds, then stops. For example, if c[2] is punctuation
     * and c[1] is a letter, the widths of both are summed.
     */
    private static int dealLineWidthWithPunctuation(int i,char[] c, FontMetrics fm){
        int llen=0;
        if(i<2){
            return llen;
        }
        for(int k=i-2;k>=0;k--){
            llen += fm.charWidth(c[k]);
            if(!BaseUtils.isPunctuation(c[k])){
                break;
            }
        }
        return llen;
    }

    /**
     * Counts lines split only at explicit breaks: the escape backslash-n, a newline, or a carriage
     * return not followed by a newline. flag marks that the current line has content; each break
     * counts a line, and content after the last break adds one more. "ab" newline "cd" gives 2, an
     * empty string gives 0, and a trailing newline adds no empty line.
     */
    private static int dealNotWrapTextCount(char[] c, int n) {
        boolean flag = false;
        for (int i = 0, len = c.length; i < len; i++) {
            // A backslash not followed by n counts as ordinary content; the pair backslash-n
            // counts a break and skips the n.
            if (c[i] == '\\') {
                if (i + 1 < c.length && c[i + 1] == 'n') {
                    i++;
                    n++;
                    if (flag) {
                        flag = false;
                    }
                    continue;
                } else if (!flag) {//如果w = "xxx\", 则上一个处理就不成立，当成正常字符处理.
                    flag = true;
                }
                continue;
            }

            // A carriage return directly before a newline counts as content, so the pair is
            // counted once at the newline; a carriage return in the last position is also content.
            if (c[i] == '\n' || (c[i] == '\r' && i + 1 < c.length && c[i + 1] != '\n')) {
                n++;
                if (flag) {
                    flag = false;
                }
            } else {
                if (!flag) {
                    flag = true;
                }
            }
        }
        if (flag) {
            n++;
        }
        return n;
    }

    /**
     * A newline, or a carriage return followed by anything other than a newline; a carriage return
     * in the last position does not qualify.
     */
    private static boolean isSwitchLine(char[] c, int i) {
        return c[i] == '\n' || ((c[i] == '\r' && (i + 1 < c.length && c[i + 1] != '\n')));
    }

    /**
     * The two-character escape: a backslash followed by the letter n.
     */
    private static boolean isLN(char[] c, int i) {
        return c[i] == '\\' && i + 1 < c.length && c[i + 1] == 'n';
    }

    ///////////////////////////preferred size ///////////////////////////////////
    public static UNIT getPreferredWidth(CellElement ce, UNIT defaultWidth) {
        // A null cell measures zero width.
        if (ce == null) {
            return UNIT.ZERO;
        }

        // Formula values are measured by their computed result, or as empty text when that result
        // is null.
        Object val = ce.getShowValue();
        if (val instanceof Formula) {
            if (((Formula) val).getResult() != null) {
                val = ((Formula) val).getResult();
            } else {
                val = "";
            }
        }

        Style style = ce.getStyle();
        if (style == null) {
            style = Style.DEFAULT_STYLE;
        }

        // Missing GUI attributes fall back to a fresh default CellGUIAttr so the flags below can
        // be read.
        CellGUIAttr cellGUIAttr = ce.getCellGUIAttr() == null ? new CellGUIAttr()
                : ce.getCellGUIAttr();

        boolean show_as_image = cellGUIAttr.isShowAsImage();
        val = Utils.resolveOtherValue(val, show_as_image);
        String str = (String) Style.valueToText(val, style.getFormat());

        FontMetrics fm = getFontMetrics(style);
        PT padding = new PT(style.getPaddingLeft() + style.getPaddingRight());
        // HTML cells are measured by rendering. Plain text uses the string width at 96 dpi plus
        // UNIT_SIZE pixels, plus both paddings in points. A 60-pixel string with paddings 2 and 2
        // gives 64 px (48 pt) plus 4 pt.
        if (cellGUIAttr.isShowAsHTML()) {
            return Html2ImageUtils.getHtmlWidth(str, defaultWidth, style);
        } else {
            return FU.valueOfPix(fm.stringWidth(str) + UNIT_SIZE, 96).add(padding);
            // 如果是文本加上偏移量UNIT_SIZE
        }
    }

    private static FontMetrics getFontMetrics(Style style) {
        // Metrics come from the style font at 96 dpi, replaced by the registered FontProcessor
        // plugin's font when one exists, so width and height measurements share the same font.
        Font font = style.getFRFont().applyResolutionNP(96);
        FontProcessor processor = (FontProcessor) ExtraClassManager.getInstance().getSingle("FontProcessor");
        if (processor != null) {
            font = processor.readExtraFont(font);
        }
        return GraphHelper.getFontMetrics(font);
    }

    public static UNIT analyzeCellElementPreferredHeight(CellElement ce, UNIT width) {
        Object val = ce.getShowValue();
        Style style = ce.getStyle();

        if (val instanceof Formula) {
            if (((Formula) val).getResult() != null) {
                val = ((Formula) val).getResult();
            } else {
                val = "";
            }
        }
        CellGUIAttr cellGUIAttr = ce.getCellGUIAttr() == null ? new CellGUIAttr()
                : ce.getCellGUIAttr();

        // Only values that are neither String nor Integer go through DataUtils.resolveOtherValue
        // with the image and download flags.
        if (!(val instanceof String) && !(val instanceof Integer)) {
            boolean show_as_image = cellGUIAttr.isShowAsImage();
            boolean show_as_url = cellGUIAttr.isShowAsDownload();
            val = DataUtils.resolveOtherValue(val, show_as_image, show_as_url, null, true);
        }
        String str = (String) Style.valueToText(val, style.getFormat());

        if (cellGUIAttr.isShowAsHTML()) {
            return Html2ImageUtils.getHtmlHeight(str, width, style);
        } else {
            return analyzeCellElementPreferredHeight(str, style, width, cellGUIAttr.isShowAsHTML());
        }
    }

    //计算该cell的preferred值,如果有换行的话,应该将所有的行加起来
    private static UNIT analyzeCellElementPreferredHeight(String str, Style style, UNIT contentWidth, boolean isShowAsHtml) {
        // A null style falls back to the default style; null or empty text measures zero.
        if (style == null) {
            style = Style.DEFAULT_STYLE;
        }

        if (str == null || str.length() <= 0) {
            return PT.valueOf(0);
        }

        //rotation means the whole cell just contain one line
        if (style.getRotation() != 0) {
            // Height is that of the bounding box of the string rotated by the negated style
            // rotation.
            return PT.valueOf((float) GraphHelper.stringDimensionWithRotation(str, style.getFRFont(), -style.getRotation(), CoreConstants.DEFAULT_FRC).getHeight());
        }

        FontMetrics fm = getFontMetrics(style);
        int lineCount = getLineTextCount(str, style, fm, contentWidth.toPixD(96), isShowAsHtml);

        // Spacing is in points and font height is in pixels, so they are added as separate units.
        // Three lines with 2 pt line spacing, no paragraph spacing and a 16-pixel font give 6 pt
        // plus 48 px, 42 pt in total.
        float h = style.getSpacingAfter() + style.getSpacingBefore() + style.getLineSpacing() * lineCount;
        return PT.valueOf(h).add(FU.valueOfPix(fm.getHeight() * lineCount, 96));
    }


    //截取在可见区域内显示的文本行
    public static String clipBlockValue(Object value, Style style, Rectangle maxBoundary, Rectangle visibleBoundary,
                                         int resolution) {
        // A formula is clipped by its result; a null result or value returns null.
        if (value instanceof Formula) {
            value = ((Formula) value).getResult();
        }
        if(value == null){
            return null;
        }
        List listStringLine = new ArrayList();
        if ((visibleBoundary.y >= maxBoundary.height)
                || (visibleBoundary.y + visibleBoundary.height <= 0)) {//完全不在本页可显示的范围内
            return null;
        }

        // sY and eY clamp the visible band's top and bottom to the range 0 to maxBoundary.height.
        int sY = visibleBoundary.y > 0 ? visibleBoundary.y : 0;
        int eY = visibleBoundary.y + visibleBoundary.height < maxBoundary.height ? visibleBoundary.y
                + visibleBoundary.height : maxBoundary.height;

        // Horizontally the band only has to overlap the area; wrapping below always uses the full
        // maxBoundary.width.
        if ((visibleBoundary.x >= maxBoundary.width)
                || (visibleBoundary.x + visibleBoundary.width <= 0)) {
            return null;
        }

        //先分行
        String tempValue = Style.valueToText(value, style.getFormat());
        FRFont frFont = style.getFRFont();
        Font font = frFont.applyResolutionNP(resolution);
        listStringLine = BaseUtils.getLineTextList(tempValue, style, font, maxBoundary.width);
        if (listStringLine.isEmpty()) {
            return null;
        }

        //获取每行的高度
        //起始高度值为spacingBefore，底部对齐时再加上剩余的高度
        double spacingBeforePX = PT.pt2pix(style.getSpacingBefore(), resolution);
        double spacingAfterPX = PT.pt2pix(style.getSpacingAfter(), resolution);
        // Each line advances by the line spacing converted to pixels plus the font height; height
        // is the whole text block including spacing before and after.
        double lineSpacingPX = (PT.pt2pix(style.getLineSpacing(), resolution) + GraphHelper
                .getFontMetrics(font).getHeight());
        int height = (int) (lineSpacingPX * listStringLine.size() + spacingBeforePX + spacingAfterPX);
        int startY = (int) spacingBeforePX;
        // With vertical alignment value 3 the block moves down by the unused height: a maxBoundary
        // height of 100 and a block height of 70 add 30 to startY.
        if (style.getVerticalAlignment() == 3) {
            startY += (maxBoundary.height - height);
        }

        //整个文本框都不需要显示，直接返回
        if ((eY <= startY) || (sY >= startY + lineSpacingPX * listStringLine.size())) {
            return null;
        }

        //可见区域对应的起止行
        int start = getLineStart(listStringLine, lineSpacingPX, startY, sY);
        int end = getLineEnd(listStringLine, lineSpacingPX, eY, startY);
        // The kept lines are joined with no separator added between them.
        String rs = "";
        for (int i = start; i <= end; i++) {
            rs += listStringLine.get(i);
        }
        return rs;
    }


    private static int getLineStart(List listStringLine, double lineSpacingPX, int startY, int sY) {
        int start = 0;
        for (int i = 0; i < listStringLine.size(); i++) {

            //该行被removeStart应该删掉
            if ((startY + lineSpacingPX * i <= sY)
                    && (startY + lineSpacingPX * (i + 1) > sY)) {
                if (sY - startY - lineSpacingPX * i > lineSpacingPX / 2) {
                    start = i + 1;
                } else {
                    start = i;
                }
            }
        }
        return start;
    }

    private static int getLineEnd(List listStringLine, double lineSpacingPX, int eY, int startY) {
        int end = listStringLine.size() - 1;
        for (int i = 0; i < listStringLine.size(); i++) {

            //该行被removeEnd应该删掉
            if ((startY + lineSpacingPX * i < eY)
                    && (startY + lineSpacingPX * (i + 1) >= eY)) {
                if (eY - startY - lineSpacingPX * i >= lineSpacingPX / 2) {
                    end = i;
                } else {
                    end = i - 1;
                }
            }
        }
        return end;
    }


    public static void paintBarcode(Graphics2D g2d,
                                    int width,
                                    int height,
                                    String content,
                                    Style style,
                                    BarcodeAttr barcodeAttr) {
        // If the requested barcode cannot be built for this content, a default BarcodeAttr with
        // null content is tried; if that also fails, the error is logged and nothing is drawn.
        BarcodeImpl ba;
        try {
            ba = BarCodeUtils.getBarcodeImpl(barcodeAttr, content);
        } catch (BarcodeException e) {//如果指定条码出错，使用默认条码
            try {
                ba = BarCodeUtils.getBarcodeImpl(new BarcodeAttr(), null);
            } catch (BarcodeException ee) {//默认条码也出错时直接返回
                FRContext.getLogger().error(ee.getMessage(), ee);
                return;
            }
        }
        // The font and its foreground color apply only when the style has a font, and only a
        // ColorBackground sets the barcode background; other background kinds are ignored.
        if (style.getFRFont() != null) {
            ba.setFont(style.getFRFont());
            ba.setForeground(style.getFRFont().getForeground());
        }
        Background background = style.getBackground();
        if (background != null && background instanceof ColorBackground) {
            ba.setBackground(((ColorBackground) background).getColor());
        }
        // Centers the barcode in the cell: a width of 200 and a barcode width of 120 put it at x
        // 40.
        double x = (width - ba.getWidth()) / 2;
        double y = (height - ba.getHeight()) / 2;
        ba.draw(g2d, x, y);
    }

    public static Map createFontAttributeMap(Font f) {
        // Looks up the attribute map by font and stores f.getAttributes() on a miss. The returned
        // map is the cached instance itself, so the strikethrough entry written below stays in it
        // for later calls with an equal font.
        Font key = f;
        Map retValue = (Map) fontAttributeMapCache.get(key);
        if (retValue == null) {
            retValue = f.getAttributes();
            fontAttributeMapCache.put(f, retValue);
        }

        //当存在删除线时，FRFont是自定义的Derived类，相当于被Derived一次，此时通过Font.getAttributes()生成的g2d
        //不会带删除线，需要单独将FRFont的删除线属性存进AttributedMap。
        if (f instanceof FRFont && ((FRFont) f).isStrikethrough()) {
            //删除线用多条底线实现，所以并不能通过该属性缓存，一定要每次都重新put进去。
            retValue.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        return retValue;
    }

}
