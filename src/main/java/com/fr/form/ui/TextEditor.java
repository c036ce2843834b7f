package com.fr.form.ui;

/**
 * A one-line text editor.
 */
public class TextEditor extends FieldEditor {
}
