package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that submits the data entered without verifying it.
 */
public class SubmitForcibly extends ToolBarButton {

    public SubmitForcibly() {
        // The type matches the lower-cased class name the page config reports.
        super("submitforcibly");
    }
}
