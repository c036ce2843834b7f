package com.fr.form.ui;

/**
 * A radio button.
 */
public class Radio extends Widget {
}
