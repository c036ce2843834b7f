package com.fr.stable.unit;

/** A length given in inches. */
public class INCH extends UNIT {
	public INCH(float value) {
		super(Math.round((double) value * FU_PER_INCH));
	}
}
