package com.fr.general;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/** Stream helpers. */
public class IOUtils {
	private IOUtils() {
	}

	/** Writes the image in the given format ("png", "jpeg"...); fails when no writer knows it. */
	public static void writeImage(BufferedImage image, String format, OutputStream out) throws IOException {
		// ImageIO.write gives false, without throwing, when no writer handles the format.
		if (!ImageIO.write(image, format, out)) {
			throw new IOException("No image writer for " + format);
		}
	}

	/**
	 * Adds the files under the folder to the zip, named by their paths inside it ("a/b.xls");
	 * only the files the filter accepts when one is given. Each entry is closed by the next; the
	 * caller closes the last one.
	 */
	public static void zip(ZipOutputStream zip, File folder, FileFilter filter) throws IOException {
		zip(zip, folder, filter, "");
	}

	private static void zip(ZipOutputStream zip, File folder, FileFilter filter, String prefix) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is no directory or cannot be read: nothing is
		// added.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Folders are always walked, whatever the filter; the filter decides only on
				// files.
				zip(zip, file, filter, prefix + file.getName() + "/");
				continue;
			}
			if (filter != null && !filter.accept(file)) {
				continue;
			}
			zip.putNextEntry(new ZipEntry(prefix + file.getName()));
			InputStream in = new FileInputStream(file);
			try {
				// Copies into the current entry; the zip stream itself stays open.
				in.transferTo(zip);
			} finally {
				in.close();
			}
		}
	}
}
