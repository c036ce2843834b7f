package com.fr.base;

/**
 * A data set definition.
 */
public interface TableData {
}
