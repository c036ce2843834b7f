package com.fr.form.ui;

/**
 * A drop-down tree editor.
 */
public class TreeComboBoxEditor extends TreeEditor {
}
