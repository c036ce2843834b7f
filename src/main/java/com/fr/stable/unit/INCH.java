/*
 * A length in inches, held as FU: 1.5 inches gives 5486400 FU.
 */
package com.fr.stable.unit;

/** A length in inches. */
public class INCH extends UNIT {
	private final float value;

	public INCH(float value) {
		this.value = value;
	}

	public long toFU() {
		return Math.round((double) value * FU_PER_INCH);
	}
}
