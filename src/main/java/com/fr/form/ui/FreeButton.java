package com.fr.form.ui;

/**
 * A button placed freely on a form.
 */
public class FreeButton extends Button {
}
