package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that exports to Excel, one sheet per page.
 */
public class ExcelS extends ToolBarButton {

    public ExcelS() {
        // The type matches the lower-cased class name the page config reports.
        super("excels");
    }
}
