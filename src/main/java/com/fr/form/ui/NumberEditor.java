package com.fr.form.ui;

/**
 * A text editor of numbers.
 */
public class NumberEditor extends TextEditor {
}
