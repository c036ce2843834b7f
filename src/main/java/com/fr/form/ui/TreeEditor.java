package com.fr.form.ui;

/**
 * A tree editor.
 */
public class TreeEditor extends Widget {
}
