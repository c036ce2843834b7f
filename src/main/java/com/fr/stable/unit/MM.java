package com.fr.stable.unit;

/** A length given in millimetres. */
public class MM extends UNIT {
	public MM(float value) {
		super(Math.round((double) value * FU_PER_INCH / 25.4));
	}
}
