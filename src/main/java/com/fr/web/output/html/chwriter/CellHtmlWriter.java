package com.fr.web.output.html.chwriter;

import com.fr.base.BaseUtils;
import com.fr.base.Formula;
import com.fr.base.GraphHelper;
import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.general.FRFont;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.cell.CellElement;
import com.fr.stable.CodeUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;
import com.fr.web.core.utils.ReportHTMLWriterUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

/**
 * Writes one cell of a report table as a td: its place, spans, style as CSS and its value as text,
 * or as a picture for pictures, painted values and pages shown as images.
 */
public abstract class CellHtmlWriter {

    protected Repository repo;
    protected int reportIndex;
    /** Every cell is painted as a picture, as the web page setting "show as image" asks. */
    protected boolean showAsImage;
    /** The browser renders in quirks mode, where a td's width includes its padding and borders. */
    protected boolean quickModel;

    protected Tag resTag;
    protected int cellWidth;
    protected int cellHeight;

    public CellHtmlWriter(Repository repo, int reportIndex, ReportSettingsProvider settings, boolean showAsImage) {
        this.repo = repo;
        this.reportIndex = reportIndex;
        this.showAsImage = showAsImage;
    }

    public void setQuickModel(boolean quickModel) {
        this.quickModel = quickModel;
    }

    /**
     * The td of the cell. Its id is the cell's name and the report index ("B3-0"); a cell that is
     * not visible keeps only its place.
     */
    public Tag createTDTag(HtmlWriteCellBox box) {
        CellElement ce = box.getCell();
        cellWidth = box.getWidth();
        cellHeight = box.getHeight();
        // The tag and its id are set before the visibility check, so a hidden cell still keeps its
        // place and spans in the row.
        resTag = spanTD(box.getColumnSpan(), box.getRowSpan()).ids(ColumnRow.valueOf(ce.getColumn(), ce.getRow()) + "-" + reportIndex);
        if (!isVisible(box)) {
            return resTag;
        }
        // A cell without a style is written with the default style, so the getters below never see
        // a null style.
        Style style = ce.getStyle() == null ? Style.DEFAULT_STYLE : ce.getStyle();
        Object value = getDisplayValue(ce, ce.getValue());
        // Pictures and painters have no text, so they are painted, as is every cell under
        // show-as-image; no border, font or padding CSS is written then, as the image holds all of
        // it.
        if (showAsImage || value instanceof Image || value instanceof Painter) {
            writeAsImage(style, value);
            return resTag;
        }
        // The border widths are kept to take off the td's size below.
        int[] borders = writeBorders(style);
        if (shouldDrawBackground(box)) {
            BaseHTMLWriterUtils.writeBackground(resTag, style.getBackground(), new Dimension(cellWidth, cellHeight), false, repo);
        }
        writeFont(style.getFRFont());
        writeAlignment(style, value);
        int padLeft = style.getPaddingLeft(), padRight = style.getPaddingRight();
        resTag.css("padding", "0 " + padRight + "px 0 " + padLeft + "px");
        // Outside quirks mode the width leaves out padding and half the borders: a 100 px cell
        // with 2 px padding each side and 1 px borders left and right gives 100 - 2 - 2 - (1 + 1)
        // / 2 = 95.
        int innerWidth = quickModel ? cellWidth : cellWidth - padLeft - padRight - (borders[1] + borders[3]) / 2;
        int innerHeight = quickModel ? cellHeight : cellHeight - (borders[0] + borders[2]) / 2;
        // Kept at 0 or more, so a narrow cell with wide padding never gets a negative size.
        resTag.css("width", Math.max(innerWidth, 0) + "px").css("height", Math.max(innerHeight, 0) + "px");
        // Any text style but 0 keeps the text on one line and cuts off what does not fit.
        if (style.getTextStyle() != 0) {
            resTag.css("white-space", "nowrap").css("overflow", "hidden");
        }
        writeValue(ce, value, style);
        return resTag;
    }

    /** The value's text into the td, its line breaks kept. */
    protected void writeValue(CellElement ce, Object value, Style style) {
        resTag.sub(textOf(value, style));
    }

    protected static String textOf(Object value, Style style) {
        String text = CodeUtils.htmlEncode(Style.valueToText(value, style.getFormat()));
        // Encoded first, so the <br> added is the only markup; "\r\n" is replaced before "\n" so
        // no "\r" is left behind.
        return text.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    /** An empty td spanning the columns and rows. */
    public static Tag spanTD(int columnSpan, int rowSpan) {
        Tag td = new Tag("td");
        // A span of 1 or less needs no attribute.
        if (columnSpan > 1) {
            td.attr("colspan", String.valueOf(columnSpan));
        }
        if (rowSpan > 1) {
            td.attr("rowspan", String.valueOf(rowSpan));
        }
        return td;
    }

    /** A cell in a column or row of no size is not shown. */
    protected boolean isVisible(HtmlWriteCellBox box) {
        return box.getWidth() > 0 && box.getHeight() > 0;
    }

    protected boolean shouldDrawBackground(HtmlWriteCellBox box) {
        return true;
    }

    /** The value the cell shows; the cell's own value by default, a formula kept in the result its result. */
    protected Object getDisplayValue(CellElement ce, Object value) {
        return value instanceof Formula ? ((Formula) value).getResult() : value;
    }

    private void writeAsImage(Style style, Object value) {
        // Size and zero padding are set even when no image follows, so the td still takes its
        // place.
        resTag.css("width", cellWidth + "px").css("height", cellHeight + "px").css("padding", "0");
        // No image for a zero size, as a BufferedImage needs both sides at least 1.
        if (cellWidth <= 0 || cellHeight <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Background, content, then border, so the border lies over the content.
        Style.paintBackground(g, style, cellWidth, cellHeight);
        Style.paintContent(g, value, style, cellWidth, cellHeight, repo.getResolution());
        Style.paintBorder(g, style, cellWidth, cellHeight);
        g.dispose();
        ReportHTMLWriterUtils.writeTagBackground(resTag, image, repo);
    }

    /** Writes the four borders; the widths in pixels, top, right, bottom, left. */
    private int[] writeBorders(Style style) {
        return new int[]{
                writeBorder("top", style.getBorderTop(), style.getBorderTopColor()),
                writeBorder("right", style.getBorderRight(), style.getBorderRightColor()),
                writeBorder("bottom", style.getBorderBottom(), style.getBorderBottomColor()),
                writeBorder("left", style.getBorderLeft(), style.getBorderLeftColor())
        };
    }

    private int writeBorder(String side, int lineStyle, Color color) {
        // No line writes no CSS and counts as 0 in the size sums.
        if (lineStyle == GraphHelper.LINE_NONE) {
            return 0;
        }
        // At least 1 px, so a line style of size 0 still shows.
        int width = Math.max(GraphHelper.getLineStyleSize(lineStyle), 1);
        String css;
        switch (lineStyle) {
            case GraphHelper.LINE_DASH:
                css = "dashed";
                break;
            case GraphHelper.LINE_HAIR:
            case GraphHelper.LINE_DOT:
                css = "dotted";
                break;
            case GraphHelper.LINE_DOUBLE:
                css = "double";
                // A CSS double border needs 3 px to draw two lines.
                width = Math.max(width, 3);
                break;
            default:
                css = "solid";
        }
        // A border without a colour is drawn black.
        resTag.css("border-" + side, width + "px " + css + " " + BaseHTMLWriterUtils.toCSSColor(color == null ? Color.black : color));
        return width;
    }

    private void writeFont(FRFont font) {
        if (font == null) {
            return;
        }
        resTag.css("font-family", font.getName()).css("font-size", font.getSize2D() + "pt");
        if (font.isBold()) {
            resTag.css("font-weight", "bold");
        }
        if (font.isItalic()) {
            resTag.css("font-style", "italic");
        }
        if (font.getForeground() != null) {
            resTag.css("color", BaseHTMLWriterUtils.toCSSColor(font.getForeground()));
        }
        // Both may apply, giving "underline line-through"; trim drops the space left when only
        // underline is set.
        String decoration = (font.getUnderline() != 0 ? "underline " : "") + (font.isStrikethrough() ? "line-through" : "");
        if (decoration.length() > 0) {
            resTag.css("text-decoration", decoration.trim());
        }
    }

    private void writeAlignment(Style style, Object value) {
        int horizontal = BaseUtils.getAlignment4Horizontal(style, value);
        // Anything but centre or right becomes left, and below anything but top or bottom becomes
        // middle.
        resTag.css("text-align", horizontal == SwingConstants.CENTER ? "center" : horizontal == SwingConstants.RIGHT ? "right" : "left");
        int vertical = style.getVerticalAlignment();
        resTag.css("vertical-align", vertical == SwingConstants.TOP ? "top" : vertical == SwingConstants.BOTTOM ? "bottom" : "middle");
    }
}
