package com.fr.stable.fun;

/** A plugin whose script is put into the report page. */
public interface JavaScriptPlaceHolder {
	/**
	 * The script text this plugin adds to the report page.
	 */
	String placeHolderContent();
}
