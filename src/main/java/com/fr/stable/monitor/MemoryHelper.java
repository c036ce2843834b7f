package com.fr.stable.monitor;

/** Stops long work (calculation, export) before it uses up the memory of the server. */
public class MemoryHelper {
	/** The share of the largest heap above which work is stopped. */
	private static final double ALARM_RATIO = 0.95;
	private static final MemoryHelper INSTANCE = new MemoryHelper();

	private MemoryHelper() {
	}

	public static MemoryHelper getMemoryAlarmProcessor() {
		return INSTANCE;
	}

	/**
	 * Throws MemoryAlarmException when the used heap stays above the alarm share of the largest
	 * heap after a collection; the arguments are the caller's context and are not read.
	 */
	public void interruptIfConditionMet(Object... args) {
		// The collection is requested only when over the limit. The second check lets garbage not
		// yet collected clear before the work is stopped.
		if (overLimit()) {
			System.gc();
			if (overLimit()) {
				throw new MemoryAlarmException("Memory is nearly used up; the work is stopped.");
			}
		}
	}

	private static boolean overLimit() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is total minus free. With a 1000 MB largest heap, work stops above 950 MB
		// used.
		return runtime.totalMemory() - runtime.freeMemory() > runtime.maxMemory() * ALARM_RATIO;
	}
}
