package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that shows the value of the cell being edited.
 */
public class ShowCellValue extends ToolBarButton {

    public ShowCellValue() {
        // The type matches the lower-cased class name the page config reports.
        super("showcellvalue");
    }
}
