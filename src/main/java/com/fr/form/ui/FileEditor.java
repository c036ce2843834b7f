package com.fr.form.ui;

/**
 * A file upload editor.
 */
public class FileEditor extends Widget {
}
