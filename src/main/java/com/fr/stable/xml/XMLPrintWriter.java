package com.fr.stable.xml;

/** Writes XML: start a tag, give its attributes and text, end it. */
public abstract class XMLPrintWriter {
	public abstract XMLPrintWriter startTAG(String tag);

	public abstract XMLPrintWriter attr(String name, String value);

	public abstract XMLPrintWriter attr(String name, int value);

	public abstract XMLPrintWriter attr(String name, boolean value);

	public abstract XMLPrintWriter textNode(String text);

	public abstract XMLPrintWriter end();
}
