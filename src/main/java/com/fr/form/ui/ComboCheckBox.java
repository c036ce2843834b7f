package com.fr.form.ui;

/**
 * A drop-down list editor with several choices.
 */
public class ComboCheckBox extends ComboBox {
}
