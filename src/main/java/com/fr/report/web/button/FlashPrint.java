package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that prints through the Flash plug-in.
 */
public class FlashPrint extends ToolBarButton {

    public FlashPrint() {
        // The type matches the lower-cased class name the page config reports.
        super("flashprint");
    }
}
