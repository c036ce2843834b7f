package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that appends a row of data entry.
 */
public class AppendColumnRow extends ToolBarButton {

    public AppendColumnRow() {
        // The type matches the lower-cased class name the page config reports.
        super("appendcolumnrow");
    }
}
