package com.fr.base;

import com.fr.file.filetree.FileNode;

import java.io.File;

/**
 * The server's folder (the setting fr.home, default "webroot"): the templates under its folder
 * "reportlets", the data beside them. Paths inside it ("env paths") use "/".
 */
public class Env {

	/** The server's folder. */
	public String getWebReportPath() {
		return System.getProperty("fr.home", "webroot");
	}

	/** The files and folders in the folder at the env path; none when it is no folder. */
	public FileNode[] listFile(String envPath) {
		// listFiles gives null when the path is no folder or cannot be read.
		File[] files = new File(getWebReportPath(), envPath).listFiles();
		if (files == null) {
			return new FileNode[0];
		}
		FileNode[] nodes = new FileNode[files.length];
		for (int i = 0; i < files.length; i++) {
			// Child paths join with "/", so envPath should not end with "/".
			nodes[i] = new FileNode(envPath + "/" + files[i].getName(), files[i].isDirectory());
		}
		return nodes;
	}
}
