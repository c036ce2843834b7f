package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that switches a page to data entry.
 */
public class Edit extends ToolBarButton {

    public Edit() {
        // The type matches the lower-cased class name the page config reports.
        super("edit");
    }
}
