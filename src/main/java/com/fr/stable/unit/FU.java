package com.fr.stable.unit;

public class FU extends UNIT {

    public static final FU ZERO = new FU(0);

    private static final long FU_PER_INCH = 1828800L;

    FU(long value) {
        super(value);
    }

    public static FU getInstance(long value) {
        return value == 0 ? ZERO : new FU(value);
    }

    public static FU valueOfPix(int pix, int resolution) {
        return getInstance(pix * FU_PER_INCH / resolution);
    }
}
