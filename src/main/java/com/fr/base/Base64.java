package com.fr.base;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Images as Base64 text, for pages and JSON that carry them inline. */
public class Base64 {
	private Base64() {
	}

	/** The image encoded in the format (e.g. "png"), as Base64 text; null for no image. */
	public static String encode(Image image, String format) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An unknown format makes ImageIO.write return false without writing, so then the text of
		// no bytes comes back, not null.
		try {
			ImageIO.write(GraphHelper.toBufferedImage(image), format, out);
		} catch (IOException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
