package com.fr.report.web.button.page;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that goes to the last page.
 */
public class Last extends ToolBarButton {

    public Last() {
        // The type matches the lower-cased class name the page config reports.
        super("last");
    }
}
