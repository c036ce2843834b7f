package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that exports to PDF.
 */
public class PDF extends ToolBarButton {

    public PDF() {
        // The type matches the lower-cased class name the page config reports.
        super("pdf");
    }
}
