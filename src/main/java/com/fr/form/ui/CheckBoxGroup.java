package com.fr.form.ui;

/**
 * A group of check boxes.
 */
public class CheckBoxGroup extends Widget {
}
