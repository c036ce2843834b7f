package com.fr.stable.core;

/** What turns its input into its output when asked. */
public interface Converter {
	/**
	 * Takes and returns nothing; the input and output are the implementation's own state.
	 */
	void convert();
}
