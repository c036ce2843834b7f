package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that stashes the data entered without submitting it.
 */
public class StashButton extends ToolBarButton {

    public StashButton() {
        // The page config reports "stashbutton", from the class name, not this type.
        super("stash");
    }
}
