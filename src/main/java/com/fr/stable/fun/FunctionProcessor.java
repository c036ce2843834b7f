package com.fr.stable.fun;

/** A plugin told each time a function of the server is used. */
public interface FunctionProcessor {
	/**
	 * A function code a caller may pass to recordFunction.
	 */
	int PRIVILEGE_CONTROL = 1;

	void recordFunction(int function);
}
