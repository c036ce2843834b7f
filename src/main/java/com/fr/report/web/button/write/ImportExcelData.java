package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that imports an Excel file into data entry.
 */
public class ImportExcelData extends ToolBarButton {

    public ImportExcelData() {
        // The type matches the lower-cased class name the page config reports.
        super("importexceldata");
    }
}
