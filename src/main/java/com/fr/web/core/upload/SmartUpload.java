package com.fr.web.core.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the files of a multipart (form upload) request, by Apache Commons FileUpload.
 */
public class SmartUpload {

	private HttpServletRequest request;
	private final SmartFiles files = new SmartFiles();

	/**
	 * Only the request is kept, and upload reads it, so initialize must run first.
	 */
	public void initialize(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	/**
	 * Parses the request; its file fields become the files, in the order sent.
	 */
	public void upload() throws FileUploadException {
		// DiskFileItemFactory's defaults decide which items stay in memory and which go to
		// temporary files.
		for (Iterator it = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			// Plain form fields are skipped; only file fields become files.
			if (!item.isFormField()) {
				// item.get() loads the whole file into memory.
				files.add(new SmartFile(item.getName(), item.getContentType(), item.get()));
			}
		}
	}

	public SmartFiles getFiles() {
		return files;
	}
}
