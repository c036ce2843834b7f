/*
 * Millimetres are turned to FU at 25.4 to the inch: 10 mm gives 1440000 FU.
 */
package com.fr.stable.unit;

/** A length in millimetres. */
public class MM extends UNIT {
	private final float value;

	public MM(float value) {
		this.value = value;
	}

	public long toFU() {
		return Math.round((double) value * FU_PER_INCH / 25.4d);
	}
}
