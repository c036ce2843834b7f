package com.fr.form.ui;

import com.fr.base.FRContext;

/**
 * A widget configured on the server once, for the cells that name it.
 */
public class WidgetConfig {

    private final Widget widget;

    public WidgetConfig(Widget widget) {
        this.widget = widget;
    }

    /**
     * A widget of its own for the cell.
     */
    public Widget toWidget() {
        try {
            return (Widget) widget.clone();
        } catch (CloneNotSupportedException e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return widget;
        }
    }
}
