package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that exports to Excel keeping the layout as is (original).
 */
public class ExcelL extends ToolBarButton {

    public ExcelL() {
        // The type matches the lower-cased class name the page config reports.
        super("excell");
    }
}
