package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that previews the print.
 */
public class PrintPreview extends ToolBarButton {

    public PrintPreview() {
        // The type matches the lower-cased class name the page config reports.
        super("printpreview");
    }
}
