package com.fr.form.ui;

/**
 * An upload editor of several files.
 */
public class MultiFileEditor extends FileEditor {
}
