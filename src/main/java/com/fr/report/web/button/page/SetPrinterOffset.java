package com.fr.report.web.button.page;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that sets the printer's offset.
 */
public class SetPrinterOffset extends ToolBarButton {

    public SetPrinterOffset() {
        // The type matches the lower-cased class name the page config reports.
        super("setprinteroffset");
    }
}
