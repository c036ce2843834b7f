package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that submits the data entered.
 */
public class Submit extends ToolBarButton {

    public Submit() {
        // The type matches the lower-cased class name the page config reports.
        super("submit");
    }
}
