package com.fr.base.headerfooter;

import java.awt.Image;

/** A picture in a page header or footer. */
public class ImageHFElement extends HFElement {
	/**
	 * Final: the element keeps the picture it was made with.
	 */
	private final Image image;

	public ImageHFElement(Image image) {
		this.image = image;
	}
}
