package com.fr.report.cell;

import com.fr.form.ui.Widget;

/**
 * A cell that may carry an editing widget.
 */
public interface WidgetAttrElem {

    Widget getWidget();

    void setWidget(Widget widget);
}
