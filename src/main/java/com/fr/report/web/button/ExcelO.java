package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that exports to Excel, one page per page.
 */
public class ExcelO extends ToolBarButton {

    public ExcelO() {
        // The type matches the lower-cased class name the page config reports.
        super("excelo");
    }
}
