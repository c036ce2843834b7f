package com.fr.stable.unit;

import java.io.Serializable;

/**
 * A length. Every unit is held as a whole number of FU (3657600 FU to the inch, so that points,
 * millimetres and 96-dpi pixels are whole numbers of FU); pixels depend on the resolution asked.
 */
public abstract class UNIT implements Comparable, Cloneable, Serializable {
	/**
	 * 3657600 = 72 × 50800 = 96 × 38100 = 25.4 × 144000, so points, pixels and millimetres are
	 * whole FU.
	 */
	public static final long FU_PER_INCH = 3657600L;
	/**
	 * Made by FU.getInstance while this field is still null; see there.
	 */
	public static final FU ZERO = FU.getInstance(0L);

	/** This length in FU. */
	public abstract long toFU();

	/** The length in FU, as toFU. */
	public long getLen() {
		return toFU();
	}

	public double toPixD(int dpi) {
		// For example, 38100 FU at 96 dpi gives 1.0.
		return (double) toFU() * dpi / FU_PER_INCH;
	}

	public float toPixF(int dpi) {
		return (float) toPixD(dpi);
	}

	public int toPixI(int dpi) {
		// Rounds half up: 0.5 px gives 1.
		return (int) Math.round(toPixD(dpi));
	}

	/** This length in inches, rounded to three decimals. */
	public double toINCHValue4Scale3() {
		// For example, 1828800 FU gives 0.5.
		return Math.round(toFU() * 1000d / FU_PER_INCH) / 1000d;
	}

	/** This length in points, rounded to two decimals. */
	public double toPTValue4Scale2() {
		// For example, 50800 FU gives 1.0.
		return Math.round(toFU() * 72 * 100d / FU_PER_INCH) / 100d;
	}

	public UNIT add(UNIT other) {
		return FU.getInstance(toFU() + other.toFU());
	}

	public UNIT subtract(UNIT other) {
		return FU.getInstance(toFU() - other.toFU());
	}

	public boolean equal_zero() {
		return toFU() == 0;
	}

	public boolean more_than_zero() {
		return toFU() > 0;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int compareTo(Object o) {
		// Only compares with another UNIT; any other argument throws ClassCastException.
		return Long.compare(toFU(), ((UNIT) o).toFU());
	}

	public boolean equals(Object o) {
		// Equal by FU alone, across units: new PT(72) equals new INCH(1). hashCode follows the
		// same FU value.
		return o instanceof UNIT && ((UNIT) o).toFU() == toFU();
	}

	public int hashCode() {
		return Long.hashCode(toFU());
	}

	public String toString() {
		return toFU() + "FU";
	}
}
