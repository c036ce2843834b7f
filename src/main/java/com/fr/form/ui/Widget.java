package com.fr.form.ui;

import com.fr.base.Formula;
import com.fr.base.Style;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.web.Repository;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A control of a report or form: editors of cells, toolbar buttons.
 */
public abstract class Widget implements Cloneable, Serializable {

    private String widgetName;
    private boolean visible = true;
    private boolean chartRelated;

    public String getWidgetName() {
        return widgetName;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Whether the widget drives a chart (its value refreshes the chart).
     */
    public boolean isChartRelated() {
        return chartRelated;
    }

    public void setChartRelated(boolean chartRelated) {
        this.chartRelated = chartRelated;
    }

    /**
     * Whether the widget edits a value (an editor) rather than only acting (a button).
     */
    public boolean isEditor() {
        return false;
    }

    /**
     * The widget drawn as a picture of the given size in pixels, for printing: a framed box with
     * the value's text in the style's font.
     */
    public BufferedImage toImage(Object value, int width, int height, Style style) {
        // At least 1 by 1, since BufferedImage rejects a zero or negative size. For example, width
        // 0 gives a 1-pixel-wide image. The fill and frame still use the given size.
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.GRAY);
        // One less than the size, so the right and bottom edges fall inside the image.
        g.drawRect(0, 0, width - 1, height - 1);
        if (value != null) {
            g.setColor(Color.BLACK);
            if (style != null && style.getFRFont() != null) {
                g.setFont(style.getFRFont());
            }
            // Centres the ascent vertically with a 2-pixel left margin. For example, height 20 and
            // ascent 12 give a baseline at y = 15.
            g.drawString(value.toString(), 2, (height + g.getFontMetrics().getAscent()) / 2 - 1);
        }
        g.dispose();
        return image;
    }

    /**
     * The widget's config for the page: its type (the class name in lower case) and its name, added
     * to base if given.
     */
    public JSONObject createJSONConfig(Repository repo, Calculator calculator, JSONObject base) throws JSONException {
        // A given base is changed and returned, not copied.
        JSONObject config = base == null ? new JSONObject() : base;
        // ComboCheckBox gives "combocheckbox". A null name is left out.
        config.put("type", getClass().getSimpleName().toLowerCase());
        if (widgetName != null) {
            config.put("widgetName", widgetName);
        }
        return config;
    }

    /**
     * The value as the page gets it: a formula gives its result (evaluated when it has none), null
     * gives "".
     */
    public Object value2Config(Object value, Calculator calculator) {
        if (value instanceof Formula) {
            Formula formula = (Formula) value;
            try {
                // A stored result is used without evaluating. A failed evaluation gives "".
                value = formula.getResult() != null ? formula.getResult() : calculator.eval(formula);
            } catch (UtilEvalError e) {
                value = null;
            }
        }
        return value == null ? "" : value;
    }

    public Object clone() throws CloneNotSupportedException {
        // A shallow copy. ToolBar copies its widget list itself.
        return super.clone();
    }
}
