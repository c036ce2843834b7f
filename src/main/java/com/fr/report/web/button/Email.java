package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that mails the report.
 */
public class Email extends ToolBarButton {

    public Email() {
        // The type matches the lower-cased class name the page config reports.
        super("email");
    }
}
