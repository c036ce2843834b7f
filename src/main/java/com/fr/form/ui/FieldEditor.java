package com.fr.form.ui;

/**
 * A widget that edits the value of its cell.
 */
public abstract class FieldEditor extends Widget {

    public boolean isEditor() {
        // Every subclass counts as an editor, unlike the Widget default.
        return true;
    }
}
