package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that zooms the page.
 */
public class Scale extends ToolBarButton {

    public Scale() {
        // The type matches the lower-cased class name the page config reports.
        super("scale");
    }
}
