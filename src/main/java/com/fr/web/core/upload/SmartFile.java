/*
 * Holds one uploaded file's name, content type and bytes; only code in this package can create
 * one.
 */
package com.fr.web.core.upload;

/**
 * One uploaded file: its name, content type and bytes.
 */
public class SmartFile {

	private final String fileName;
	private final String contentType;
	private final byte[] bytes;

	SmartFile(String fileName, String contentType, byte[] bytes) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.bytes = bytes;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show here.
	 */
	public byte[] getBytes() {
		return bytes;
	}
}
