package com.fr.report.web.button.page;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that goes to the first page.
 */
public class First extends ToolBarButton {

    public First() {
        // The type matches the lower-cased class name the page config reports.
        super("first");
    }
}
