package com.fr.base;

import com.fr.stable.unit.UNIT;

import java.io.Serializable;

/**
 * The size of a sheet of paper.
 */
public class PaperSize implements Serializable {

    private final UNIT width;
    private final UNIT height;

    public PaperSize(UNIT width, UNIT height) {
        this.width = width;
        this.height = height;
    }

    public UNIT getWidth() {
        return width;
    }

    public UNIT getHeight() {
        return height;
    }
}
