package com.fr.base.io;

import java.io.InputStream;

/** Reading stored books: they are plain XML, read as they are. */
public class XMLEncryptUtils {
	private XMLEncryptUtils() {
	}

	public static InputStream decodeInputStream(InputStream in) {
		// The same stream, unread and unwrapped; closing it stays with the caller.
		return in;
	}
}
