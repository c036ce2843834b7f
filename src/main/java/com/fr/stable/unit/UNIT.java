package com.fr.stable.unit;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A length, held in fine units (FU): 914400 to the inch, 36000 to the millimetre. */
public abstract class UNIT {
	public static final long FU_PER_INCH = 914400;

	protected final long len;

	protected UNIT(long len) {
		this.len = len;
	}

	/** The length in inches, rounded to three decimals. */
	public double toINCHValue4Scale3() {
		return BigDecimal.valueOf(len).divide(BigDecimal.valueOf(FU_PER_INCH), 3, RoundingMode.HALF_UP).doubleValue();
	}

	public long toFU() {
		return len;
	}

	public boolean equals(Object obj) {
		return obj instanceof UNIT && ((UNIT) obj).len == len;
	}

	public int hashCode() {
		return Long.hashCode(len);
	}
}
