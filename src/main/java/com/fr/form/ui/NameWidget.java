package com.fr.form.ui;

/**
 * A widget that stands for the widget configured on the server under its name.
 */
public class NameWidget extends Widget {

    private final String name;

    public NameWidget(String name) {
        this.name = name;
    }

    /**
     * Separate from widgetName, which this class leaves unset.
     */
    public String getName() {
        return name;
    }
}
