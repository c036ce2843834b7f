package com.fr.report;

/**
 * A result book as handed out by a form's report block.
 */
public interface ResultWorkBookProvider {
}
