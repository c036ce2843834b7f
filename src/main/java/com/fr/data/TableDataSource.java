package com.fr.data;

/**
 * Holds named table data.
 */
public interface TableDataSource {
}
