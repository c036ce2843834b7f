package com.fr.stable;

import java.awt.image.BufferedImage;

public class CoreGraphHelper {
	private CoreGraphHelper() {
	}

	/** A new image of the size and type; a size below 1 becomes 1. */
	public static BufferedImage createBufferedImage(int width, int height, int type) {
		// BufferedImage rejects a width or height below 1, so 0 or a negative size becomes 1.
		return new BufferedImage(Math.max(width, 1), Math.max(height, 1), type);
	}
}
