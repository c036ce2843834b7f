package com.fr.general;

/**
 * A cell value that can only be known once the pages are laid out (a formula over page
 * numbers): it holds the formula's statement, to be run per page.
 */
public class PageCalObj {
	/** Stands for "evaluate again when paging" while a sheet is executed. */
	public static final Object MARK = new Object();

	/**
	 * Kept as given, to be run for each page once the pages are laid out.
	 */
	private final Object statement;

	public PageCalObj(Object statement) {
		this.statement = statement;
	}

}
