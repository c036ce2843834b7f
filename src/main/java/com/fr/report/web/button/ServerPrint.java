package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that prints on the server's printer.
 */
public class ServerPrint extends ToolBarButton {

    public ServerPrint() {
        // The type matches the lower-cased class name the page config reports.
        super("serverprint");
    }
}
