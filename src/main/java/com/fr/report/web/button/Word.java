package com.fr.report.web.button;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that exports to Word.
 */
public class Word extends ToolBarButton {

    public Word() {
        // The type matches the lower-cased class name the page config reports.
        super("word");
    }
}
