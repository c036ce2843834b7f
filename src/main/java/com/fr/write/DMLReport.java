package com.fr.write;

/** A report whose data entries are written to a database on submit. */
public interface DMLReport {
}
