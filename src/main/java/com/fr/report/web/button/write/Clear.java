package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that clears the edits of the data entry.
 */
public class Clear extends ToolBarButton {

    public Clear() {
        // The type matches the lower-cased class name the page config reports.
        super("clear");
    }
}
