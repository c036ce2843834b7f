package com.fr.form.ui;

/**
 * A date editor.
 */
public class DateEditor extends Widget {
}
