package com.fr.general;

/** The session whose work the current thread does, for what is logged meanwhile. */
public class FRLogManager {
	private static final ThreadLocal SESSION = new ThreadLocal();

	private FRLogManager() {
	}

	/** Sets the session of the current thread; null when the thread is done with it. */
	public static void setSession(Object session) {
		if (session == null) {
			// Removing rather than setting null drops the session from a thread that goes on to
			// other work.
			SESSION.remove();
		} else {
			SESSION.set(session);
		}
	}
}
