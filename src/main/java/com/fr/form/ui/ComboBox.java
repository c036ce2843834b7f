package com.fr.form.ui;

/**
 * A drop-down list editor.
 */
public class ComboBox extends Widget {
}
