package com.fr.stable.unit;

/** A length in points (72 to the inch). */
public class PT extends UNIT {
	private final float value;

	public PT(float value) {
		this.value = value;
	}

	public long toFU() {
		// One point is 50800 FU, so 72 points make an inch.
		return Math.round((double) value * FU_PER_INCH / 72);
	}

	public static PT valueOf(float value) {
		return new PT(value);
	}

	/** Points as pixels at the resolution. */
	public static double pt2pix(double pt, int dpi) {
		// For example, 72 pt at 96 dpi gives 96.0 px.
		return pt * dpi / 72;
	}
}
