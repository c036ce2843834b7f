package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that exports to Excel.
 */
public class Excel extends ToolBarButton {

    public Excel() {
        // The type matches the lower-cased class name the page config reports.
        super("excel");
    }
}
