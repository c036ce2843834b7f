package com.fr.stable.unit;

/** A length given in fine units. */
public class FU extends UNIT {
	public static final FU ZERO = new FU(0);

	private FU(long len) {
		super(len);
	}

	public static FU getInstance(long len) {
		return len == 0 ? ZERO : new FU(len);
	}
}
