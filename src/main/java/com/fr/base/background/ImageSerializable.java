/*
 * Carries an AWT image through Java serialization by writing it as a PNG byte array after the
 * default fields and decoding that array back into an image on read.
 */
package com.fr.base.background;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

import com.fr.base.GraphHelper;

/** Carries an image through Java serialization, written as PNG. */
public class ImageSerializable implements Serializable {
	/**
	 * Transient because Image is not serializable; writeObject and readObject carry the picture
	 * instead, so they must write and read in the same order.
	 */
	private transient Image image;

	public ImageSerializable(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(GraphHelper.toBufferedImage(image), "png", bytes);
		out.writeObject(bytes.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads the byte array from the position where writeObject put it; the image is whatever
		// ImageIO decodes from the PNG bytes.
		image = ImageIO.read(new ByteArrayInputStream((byte[]) in.readObject()));
	}
}
