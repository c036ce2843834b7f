package com.fr.main.impl;

import com.fr.main.AbstractFineBook;
import com.fr.main.TemplateWorkBook;

/**
 * A template book: its sheets by name.
 */
public abstract class WorkBook extends AbstractFineBook implements TemplateWorkBook {
}
