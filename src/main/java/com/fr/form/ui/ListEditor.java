package com.fr.form.ui;

/**
 * A list editor.
 */
public class ListEditor extends Widget {
}
