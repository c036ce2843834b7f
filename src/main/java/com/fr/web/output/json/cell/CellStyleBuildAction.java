/*
 * Builds a "style" object from the cell's Style, with font, background, alignment, padding,
 * wrapping and one entry per drawn border. A missing colour becomes black, and a side with no line
 * is left out.
 */
package com.fr.web.output.json.cell;

import com.fr.base.BaseUtils;
import com.fr.base.GraphHelper;
import com.fr.base.Style;
import com.fr.general.FRFont;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.SwingConstants;

/**
 * The cell's style ("style"): font, background painted at the cell's size, alignment, padding,
 * wrapping and the borders drawn; nothing for a cell without a style.
 */
public class CellStyleBuildAction implements CellBuildAction {

    public void build(JSONObject cellJSON, CellElement cell, Dimension size, Repository repo, NodeVisitor nodes) throws JSONException {
        Style style = cell.getStyle();
        if (style == null) {
            return;
        }
        JSONObject styleJSON = new JSONObject();
        FRFont font = style.getFRFont();
        if (font != null) {
            styleJSON.put("font", new JSONObject().put("name", font.getName()).put("size", font.getSize2D())
                    .put("bold", font.isBold()).put("italic", font.isItalic())
                    .put("underline", font.getUnderline() != 0).put("strikethrough", font.isStrikethrough())
                    .put("color", cssColor(font.getForeground())));
        }
        if (style.getBackground() != null) {
            // The background is turned into JSON for the size the cell is shown at, not for its
            // own spans.
            styleJSON.put("background", style.getBackground().toJSONObject(repo, size));
        }
        // Horizontal alignment is read with the shown value, not from the style alone. Any result
        // other than CENTER or RIGHT is written as "left".
        int horizontal = BaseUtils.getAlignment4Horizontal(style, cell.getShowValue());
        styleJSON.put("align", horizontal == SwingConstants.CENTER ? "center" : horizontal == SwingConstants.RIGHT ? "right" : "left");
        int vertical = style.getVerticalAlignment();
        // Any vertical value other than TOP or BOTTOM is written as "middle".
        styleJSON.put("valign", vertical == SwingConstants.TOP ? "top" : vertical == SwingConstants.BOTTOM ? "bottom" : "middle");
        styleJSON.put("paddingLeft", style.getPaddingLeft());
        styleJSON.put("paddingRight", style.getPaddingRight());
        // Wrap is true only for text style 0; every other text style is sent as not wrapping.
        styleJSON.put("wrap", style.getTextStyle() == 0);
        putBorder(styleJSON, "borderTop", style.getBorderTop(), style.getBorderTopColor());
        putBorder(styleJSON, "borderRight", style.getBorderRight(), style.getBorderRightColor());
        putBorder(styleJSON, "borderBottom", style.getBorderBottom(), style.getBorderBottomColor());
        putBorder(styleJSON, "borderLeft", style.getBorderLeft(), style.getBorderLeftColor());
        // The style is set only once it is complete, so a failing put above leaves the cell's JSON
        // without it.
        cellJSON.put("style", styleJSON);
    }

    /** A border drawn: its line style (GraphHelper.LINE_*), width in pixels and colour. */
    private void putBorder(JSONObject styleJSON, String side, int lineStyle, Color color) throws JSONException {
        // A side with LINE_NONE gets no key, rather than a zero width.
        if (lineStyle == GraphHelper.LINE_NONE) {
            return;
        }
        // The width is at least one pixel, even where the line style's size comes out as 0.
        styleJSON.put(side, new JSONObject().put("style", lineStyle)
                .put("width", Math.max(GraphHelper.getLineStyleSize(lineStyle), 1)).put("color", cssColor(color)));
    }

    private static String cssColor(Color color) {
        // A null colour, from the font or a border, is written as black.
        return BaseHTMLWriterUtils.toCSSColor(color == null ? Color.black : color);
    }
}
