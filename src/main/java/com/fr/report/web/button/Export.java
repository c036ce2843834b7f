package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that offers the export formats.
 */
public class Export extends ToolBarButton {

    public Export() {
        // The type matches the lower-cased class name the page config reports.
        super("export");
    }
}
