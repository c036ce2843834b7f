package com.fr.form.ui;

/**
 * A toolbar button running the script the report's author gave.
 */
public class CustomToolBarButton extends ToolBarButton {

    public CustomToolBarButton() {
        // "custom" is the type the page's script knows this button by.
        super("custom");
    }
}
