package com.fr.form.ui;

/**
 * A toolbar button running the script the report's author gave.
 */
public class CustomToolBarButton extends ToolBarButton {

    private String script;

    public CustomToolBarButton() {
        super("custom");
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
