package com.fr.stable.unit;

/** A length in pixels of the old screen measure, 96 to the inch. */
public class OLDPIX extends UNIT {
	private final float value;

	public OLDPIX(float value) {
		this.value = value;
	}

	public long toFU() {
		// One pixel is 38100 FU, so 96 pixels make an inch.
		return Math.round((double) value * FU_PER_INCH / 96);
	}
}
