package com.fr.general;

import java.awt.Graphics;
import java.awt.Shape;

/** The background of a cell, a float element or a page. */
public abstract class Background implements Cloneable, java.io.Serializable {
	/** Paints the background into the shape. */
	public abstract void paint(Graphics g, Shape shape);

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
