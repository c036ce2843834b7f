package com.fr.report.web.button.write;

import com.fr.form.ui.ToolBarButton;

/**
 * The toolbar button that drops the stashed data entered.
 */
public class ClearStashedButton extends ToolBarButton {

    public ClearStashedButton() {
        // The page config reports "clearstashedbutton", from the class name, not this type.
        super("clearstashed");
    }
}
