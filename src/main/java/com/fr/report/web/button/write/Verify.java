package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that verifies the data entered.
 */
public class Verify extends ToolBarButton {

    public Verify() {
        // The type matches the lower-cased class name the page config reports.
        super("verify");
    }
}
