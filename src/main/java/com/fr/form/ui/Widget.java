package com.fr.form.ui;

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

    public void setVisible(boolean visible) {
        this.visible = visible;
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

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
