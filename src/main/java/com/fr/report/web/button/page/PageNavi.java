package com.fr.report.web.button.page;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that shows and sets the page number.
 */
public class PageNavi extends ToolBarButton {

    public PageNavi() {
        // The type matches the lower-cased class name the page config reports.
        super("pagenavi");
    }
}
