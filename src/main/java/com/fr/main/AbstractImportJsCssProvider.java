package com.fr.main;

/**
 * The base of a template book that stands for another: its extra scripts and style sheets come
 * from the book it stands for.
 */
public abstract class AbstractImportJsCssProvider {
}
