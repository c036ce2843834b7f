package com.fr.form.ui;

/**
 * A button of a report's toolbar, known to the page's script by its type.
 */
public class ToolBarButton extends Button {

    private String type;

    /**
     * With this constructor the type stays null.
     */
    public ToolBarButton() {
    }

    public ToolBarButton(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
