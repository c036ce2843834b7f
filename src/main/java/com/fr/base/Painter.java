package com.fr.base;

import java.awt.Graphics;

/** A cell or float element value that paints itself (a chart, a barcode, HTML...). */
public interface Painter extends Cloneable {
	/** Paints into the box (0, 0, width, height) at the resolution, as the style says. */
	void paint(Graphics g, int width, int height, int resolution, Style style);

	/**
	 * Redeclared here so code holding a Painter can call clone on it; Object's own clone is
	 * protected.
	 */
	Object clone() throws CloneNotSupportedException;
}
