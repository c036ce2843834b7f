package com.fr.report.elementcase;

/**
 * An element case holding the result of an execution.
 */
public interface ResultElementCase extends ElementCase {
}
