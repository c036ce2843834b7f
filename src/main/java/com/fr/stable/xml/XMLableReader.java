package com.fr.stable.xml;

/** Reads an XML document element by element into XMLReadable objects. */
public abstract class XMLableReader {
	/** Whether the reader stands on a child element of the object reading. */
	public abstract boolean isChildNode();

	public abstract String getTagName();

	/** The text inside the current element; null when it has none. */
	public abstract String getElementValue();

	public abstract String getAttrAsString(String name, String defaultValue);

	public abstract int getAttrAsInt(String name, int defaultValue);

	/** Lets the object read the current element and its children. */
	public abstract void readXMLObject(XMLReadable readable);
}
