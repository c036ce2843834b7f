package com.fr.report.web.button.page;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that goes to the previous page.
 */
public class Previous extends ToolBarButton {

    public Previous() {
        // The type matches the lower-cased class name the page config reports.
        super("previous");
    }
}
