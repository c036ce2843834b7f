/*
 * Keeps a toolbar's widgets in order, letting callers add at either end, remove by index and
 * deep-copy the whole row.
 */
package com.fr.form.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of toolbar widgets, in order.
 */
public class ToolBar extends Widget {

    private List<Widget> widgets = new ArrayList<Widget>();

    public int getWidgetSize() {
        return widgets.size();
    }

    public Widget getWidget(int index) {
        return widgets.get(index);
    }

    public void addWidget(Widget widget) {
        widgets.add(widget);
    }

    public void addWidgetAhead(Widget widget) {
        widgets.add(0, widget);
    }

    public void removeWidget(int index) {
        widgets.remove(index);
    }

    public Object clone() throws CloneNotSupportedException {
        ToolBar cloned = (ToolBar) super.clone();
        // super.clone would share the widget list; a new list of cloned widgets keeps changes to
        // the copy off the original.
        cloned.widgets = new ArrayList<Widget>();
        for (Widget widget : widgets) {
            cloned.widgets.add((Widget) widget.clone());
        }
        return cloned;
    }
}
