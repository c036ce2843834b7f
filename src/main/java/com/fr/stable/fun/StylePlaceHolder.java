package com.fr.stable.fun;

/** A plugin whose style sheet text is put into the report page. */
public interface StylePlaceHolder {
	/**
	 * The style sheet text this plugin adds to the report page.
	 */
	String placeHolderContent();
}
