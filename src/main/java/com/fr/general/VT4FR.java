package com.fr.general;

/**
 * The product's edition check. No licence key exists: no feature is licensed, and the callers
 * refuse the features behind it with a {@link RegistEditionException}.
 */
public class VT4FR {
	public static final VT4FR ADVANCED_FORMULA = new VT4FR("ADVANCED_FORMULA");
	public static final VT4FR FORM = new VT4FR("FORM");
	public static final VT4FR OFFLINE_WRITE = new VT4FR("OFFLINE_WRITE");

	private final String name;

	private VT4FR(String name) {
		this.name = name;
	}

	/** Whether a licence is installed: none is. */
	public static boolean isLicAvailable(byte[] bytes) {
		// Always false, whatever the bytes, null included.
		return false;
	}

	/** Whether the installed edition covers this feature: with no licence, none does. */
	public boolean support() {
		// Always false for every feature, so every check behind it refuses.
		return false;
	}

	public String toString() {
		return name;
	}
}
