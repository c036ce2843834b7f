package com.fr.form.ui;

/**
 * A tree shown as a table.
 */
public class TableTree extends Widget {
}
