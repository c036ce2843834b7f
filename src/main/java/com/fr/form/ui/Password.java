package com.fr.form.ui;

/**
 * A text editor that hides what is typed.
 */
public class Password extends TextEditor {
}
