package com.fr.stable.unit;

/** A length given in FU, the unit all others are held in. */
public class FU extends UNIT {
	private final long value;

	private FU(long value) {
		this.value = value;
	}

	public static FU getInstance(long value) {
		// ZERO is still null while UNIT.ZERO is being made, so that first call makes a new FU;
		// later zero lengths share ZERO.
		return value == 0 && ZERO != null ? ZERO : new FU(value);
	}

	/** The length of so many pixels at the resolution, rounded to whole FU. */
	public static FU valueOfPix(int pix, int dpi) {
		// For example, 96 px at 96 dpi gives 3657600 FU, one inch.
		return getInstance(Math.round((double) pix * FU_PER_INCH / dpi));
	}

	public long toFU() {
		return value;
	}

	public FU add(UNIT other) {
		return getInstance(value + other.toFU());
	}

	public FU subtract(UNIT other) {
		return getInstance(value - other.toFU());
	}
}
