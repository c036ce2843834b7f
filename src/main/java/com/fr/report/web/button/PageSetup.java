package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that sets up the printed page.
 */
public class PageSetup extends ToolBarButton {

    public PageSetup() {
        // The type matches the lower-cased class name the page config reports.
        super("pagesetup");
    }
}
