package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that redoes the last undone edit.
 */
public class Redo extends ToolBarButton {

    public Redo() {
        // The type matches the lower-cased class name the page config reports.
        super("redo");
    }
}
