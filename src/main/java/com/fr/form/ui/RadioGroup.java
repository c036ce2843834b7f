package com.fr.form.ui;

/**
 * A group of radio buttons.
 */
public class RadioGroup extends Widget {
}
