package com.fr.web.core.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of an upload, in the order sent.
 */
public class SmartFiles {

	private final List<SmartFile> files = new ArrayList<SmartFile>();

	/**
	 * Package-private so that only the upload adds files, in the order it reads them.
	 */
	void add(SmartFile file) {
		files.add(file);
	}

	public int getSize() {
		return files.size();
	}

	public SmartFile getFile(int index) {
		return files.get(index);
	}
}
