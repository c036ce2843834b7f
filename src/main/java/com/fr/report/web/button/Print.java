package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that prints.
 */
public class Print extends ToolBarButton {

    public Print() {
        // The type matches the lower-cased class name the page config reports.
        super("print");
    }
}
