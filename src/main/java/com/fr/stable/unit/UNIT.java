package com.fr.stable.unit;

import java.io.Serializable;

/**
 * A length, held in the finest unit (FU).
 */
public abstract class UNIT implements Serializable {

    public static final UNIT ZERO = new FU(0);

    protected final long value;

    protected UNIT(long value) {
        this.value = value;
    }

    public long toFU() {
        return value;
    }

    public FU add(UNIT other) {
        return FU.getInstance(value + other.toFU());
    }

    public boolean equals(Object obj) {
        return obj instanceof UNIT && ((UNIT) obj).value == value;
    }

    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }
}
