package com.fr.form.ui;

/**
 * A check box.
 */
public class CheckBox extends Widget {
}
