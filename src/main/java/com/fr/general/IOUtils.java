package com.fr.general;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Stream helpers. */
public class IOUtils {
	private IOUtils() {
	}

	/** Writes the image in the given format ("png", "jpeg"...); fails when no writer knows it. */
	public static void writeImage(BufferedImage image, String format, OutputStream out) throws IOException {
		if (!ImageIO.write(image, format, out)) {
			throw new IOException("No image writer for " + format);
		}
	}
}
