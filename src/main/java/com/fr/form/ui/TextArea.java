package com.fr.form.ui;

/**
 * A text editor of several lines.
 */
public class TextArea extends TextEditor {
}
