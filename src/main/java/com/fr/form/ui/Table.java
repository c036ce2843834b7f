package com.fr.form.ui;

/**
 * A grid layout of widgets.
 */
public class Table extends Widget {
}
