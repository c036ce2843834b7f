package com.fr.form.ui;

import com.fr.form.FormElementCaseProvider;

/**
 * The widget of a form that shows a report block.
 */
public class ElementCaseEditor extends Widget {

    private FormElementCaseProvider elementCase;

    /**
     * Null until set. Form sets it when it reads a block.
     */
    public FormElementCaseProvider getElementCase() {
        return elementCase;
    }

    public void setElementCase(FormElementCaseProvider elementCase) {
        this.elementCase = elementCase;
    }
}
