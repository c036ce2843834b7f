package com.fr.web.output.json.cell;

import com.fr.base.Base64;
import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.base.chart.BaseChartPainter;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The value a page cell shows: a chart as its config ("chart"), a picture or painted value as a
 * PNG of the cell's size ("image"), anything else as its text in the style's format ("text").
 */
public class PageCellValueBuildAction implements CellBuildAction {

    /**
     * A chart gives "chart", a picture or painter gives "image", anything else gives "text". A
     * cell gets exactly one of these keys, or none when a picture cell has no area.
     */
    public void build(JSONObject cellJSON, CellElement cell, Dimension size, Repository repo, NodeVisitor nodes) throws JSONException {
        Object value = cell.getShowValue();
        Style style = cell.getStyle();
        if (value instanceof BaseChartPainter) {
            cellJSON.put("chart", ((BaseChartPainter) value).createJSONConfig(nodes, repo, size.width, size.height));
        } else if (value instanceof Image || value instanceof Painter) {
            // A BufferedImage cannot have a zero width or height (it throws), so such a cell gets
            // no "image" key at all.
            if (size.width > 0 && size.height > 0) {
                BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                Style.paintContent(g, value, style, size.width, size.height, repo.getResolution());
                g.dispose();
                cellJSON.put("image", Base64.encode(image, "png"));
            }
        } else {
            // A cell without a style is turned into text with no format.
            cellJSON.put("text", Style.valueToText(value, style == null ? null : style.getFormat()));
        }
    }
}
