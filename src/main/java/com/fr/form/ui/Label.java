package com.fr.form.ui;

/**
 * A label.
 */
public class Label extends Widget {
}
