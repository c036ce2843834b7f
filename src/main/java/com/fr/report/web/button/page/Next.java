package com.fr.report.web.button.page;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that goes to the next page.
 */
public class Next extends ToolBarButton {

    public Next() {
        // The type matches the lower-cased class name the page config reports.
        super("next");
    }
}
