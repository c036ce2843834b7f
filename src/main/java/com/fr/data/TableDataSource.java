package com.fr.data;

/** What holds the data sets of a report: the book. */
public interface TableDataSource {
}
