package com.fr.stable.xml;

import java.io.Serializable;

/** A file held as a cell's value: its content type, name and bytes. */
public class FRFile implements Serializable {
	private final String type;
	private final String fileName;
	private final byte[] bytes;

	public FRFile(String type, String fileName, byte[] bytes) {
		this.type = type;
		this.fileName = fileName;
		// The array is kept as given, not copied.
		this.bytes = bytes;
	}

	public String toString() {
		// The file name stands for the file, e.g. when shown as text.
		return fileName;
	}
}
