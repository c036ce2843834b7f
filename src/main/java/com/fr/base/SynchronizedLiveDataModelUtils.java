package com.fr.base;

/**
 * The data models opened while a sheet executes: the calculator keeps them under CUR_LIVE_RS, and
 * the executor that opened them is held per thread.
 */
public class SynchronizedLiveDataModelUtils {
	/** The calculator attribute holding the open data models. */
	public static final String CUR_LIVE_RS = "CUR_LIVE_RS";

	/**
	 * One executor per thread. put replaces the previous one, and nothing here removes it, so a
	 * thread keeps its last executor.
	 */
	private static final ThreadLocal CURRENT = new ThreadLocal();

	private SynchronizedLiveDataModelUtils() {
	}

	/** Records the executor working on the current thread. */
	public static void put(Object executor) {
		CURRENT.set(executor);
	}
}
