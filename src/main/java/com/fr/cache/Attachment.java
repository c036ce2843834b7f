package com.fr.cache;

import java.io.Serializable;

/** A file uploaded into a session: its content type, name and bytes. */
public class Attachment implements Serializable {
	private final String type;
	private final String filename;
	private final byte[] bytes;

	public Attachment(String type, String filename, byte[] bytes) {
		this.type = type;
		this.filename = filename;
		// The array is kept as given and getBytes hands the same one out, so a change through
		// either shows in both.
		this.bytes = bytes;
	}

	public String getType() {
		return type;
	}

	public String getFilename() {
		return filename;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
