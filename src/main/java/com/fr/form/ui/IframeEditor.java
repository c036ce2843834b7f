package com.fr.form.ui;

/**
 * A frame showing another page.
 */
public class IframeEditor extends Widget {
}
