package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that prints through the applet.
 */
public class AppletPrint extends ToolBarButton {

    public AppletPrint() {
        // The type matches the lower-cased class name the page config reports.
        super("appletprint");
    }
}
