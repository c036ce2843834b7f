package com.fr.form.ui;

/**
 * A push button.
 */
public class Button extends Widget {
}
