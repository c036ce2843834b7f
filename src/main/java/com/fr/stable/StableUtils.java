package com.fr.stable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StableUtils {
	private StableUtils() {
	}

	/** Deletes a file, or a folder with all it holds; true when nothing is left. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		// A folder can be deleted only when empty, so its children go first. listFiles gives null
		// for a plain file.
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i]);
			}
		}
		// Only this last delete decides the result; a child left behind makes it fail.
		return file.delete();
	}

	/** Makes a folder with the folders above it; true when it exists afterwards. */
	public static boolean mkdirs(File folder) {
		// isDirectory is checked first, because mkdirs returns false for a folder that already
		// exists.
		return folder.isDirectory() || folder.mkdirs();
	}

	/** The locale of a name such as "en", "zh_CN" or "en-US"; the default locale for an empty name. */
	public static Locale createLocale(String name) {
		if (name == null || name.trim().length() == 0) {
			return Locale.getDefault();
		}
		String[] parts = name.trim().split("[_-]");
		// "zh_CN" gives ["zh","CN"], which becomes Locale("zh", "CN", ""). A third part becomes
		// the variant.
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** The text split at each separator, empty pieces kept; an empty array for null. */
	public static String[] splitString(String text, char separator) {
		if (text == null) {
			return new String[0];
		}
		List pieces = new ArrayList();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				pieces.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// The last piece is always added: "a,,b" gives ["a","","b"], "," gives ["",""], and ""
		// gives [""].
		pieces.add(text.substring(start));
		return (String[]) pieces.toArray(new String[pieces.size()]);
	}

	/** For an infinite number, its text ("Infinity" or "-Infinity"); else null. */
	public static String checkInfinity(Object value) {
		// NaN is not infinite, so it gives null.
		if (value instanceof Double && ((Double) value).isInfinite() || value instanceof Float && ((Float) value).isInfinite()) {
			return value.toString();
		}
		return null;
	}

	/** The bytes of the installed licence key; null, as this server has none installed. */
	public static byte[] getBytes() {
		return null;
	}
}
