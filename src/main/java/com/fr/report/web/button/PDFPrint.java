package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that prints through PDF.
 */
public class PDFPrint extends ToolBarButton {

    public PDFPrint() {
        // The type matches the lower-cased class name the page config reports.
        super("pdfprint");
    }
}
