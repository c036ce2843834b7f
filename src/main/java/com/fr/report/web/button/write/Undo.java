package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that undoes the last edit.
 */
public class Undo extends ToolBarButton {

    public Undo() {
        // The type matches the lower-cased class name the page config reports.
        super("undo");
    }
}
