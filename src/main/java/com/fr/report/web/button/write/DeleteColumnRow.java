package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that deletes a row of data entry.
 */
public class DeleteColumnRow extends ToolBarButton {

    public DeleteColumnRow() {
        // The type matches the lower-cased class name the page config reports.
        super("deletecolumnrow");
    }
}
