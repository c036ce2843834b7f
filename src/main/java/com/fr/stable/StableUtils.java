package com.fr.stable;

import java.io.File;

public class StableUtils {
	private StableUtils() {
	}

	/** Deletes a file, or a folder with all it holds; true when nothing is left. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i]);
			}
		}
		return file.delete();
	}
}
