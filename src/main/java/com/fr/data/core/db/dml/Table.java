package com.fr.data.core.db.dml;

/** A table of the database, by its name. */
public class Table {
	/**
	 * Put into SQL as given, so it must be a valid identifier.
	 */
	private final String name;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
