/*
 * Holds the width and height of a sheet as two length units, and offers constants for common paper
 * sizes built from millimetre or inch units. Equality and the hash code both rest on the width and
 * the height alone. Two sizes built separately from equal units therefore compare equal and can
 * serve as map keys.
 */
package com.fr.base;

import com.fr.stable.unit.INCH;
import com.fr.stable.unit.MM;
import com.fr.stable.unit.UNIT;

/** The width and height of a sheet of paper; two sizes are equal when both lengths are. */
public class PaperSize {
	public static final PaperSize PAPERSIZE_A4 = new PaperSize(new MM(210), new MM(297));
	public static final PaperSize PAPERSIZE_LETTER = new PaperSize(new INCH(8.5f), new INCH(11));
	public static final PaperSize PAPERSIZE_HALFLETTER = new PaperSize(new INCH(5.5f), new INCH(8.5f));
	public static final PaperSize PAPERSIZE_TABLOID = new PaperSize(new INCH(11), new INCH(17));
	/**
	 * Ledger is tabloid turned on its side: 17 by 11 inches against 11 by 17. Since equals
	 * compares width with width and height with height, the two are different sizes.
	 */
	public static final PaperSize PAPERSIZE_LEDGER = new PaperSize(new INCH(17), new INCH(11));
	public static final PaperSize PAPERSIZE_LEGAL = new PaperSize(new INCH(8.5f), new INCH(14));
	public static final PaperSize PAPERSIZE_A3 = new PaperSize(new MM(297), new MM(420));
	public static final PaperSize PAPERSIZE_A5 = new PaperSize(new MM(148), new MM(210));
	public static final PaperSize PAPERSIZE_A6 = new PaperSize(new MM(105), new MM(148));
	public static final PaperSize PAPERSIZE_B4 = new PaperSize(new MM(257), new MM(364));
	public static final PaperSize PAPERSIZE_B5_JIS = new PaperSize(new MM(182), new MM(257));
	/**
	 * Note has the same lengths as letter, so the two constants are equal and share a hash code. A
	 * lookup by size can not tell them apart.
	 */
	public static final PaperSize PAPERSIZE_NOTE = new PaperSize(new INCH(8.5f), new INCH(11));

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

	public boolean equals(Object obj) {
		return obj instanceof PaperSize && width.equals(((PaperSize) obj).width) && height.equals(((PaperSize) obj).height);
	}

	public int hashCode() {
		return 31 * width.hashCode() + height.hashCode();
	}
}
