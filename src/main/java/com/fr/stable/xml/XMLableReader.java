package com.fr.stable.xml;

/**
 * Reads XML element by element. (Borrowed: only the members the data sets call; the XML helpers
 * own this type.)
 */
public abstract class XMLableReader {

	public abstract boolean isAttr();

	public abstract boolean isChildNode();

	public abstract String getTagName();

	public abstract String getAttrAsString(String name, String defaultValue);

	public abstract int getAttrAsInt(String name, int defaultValue);

	public abstract String getElementValue();

	public abstract void readXMLObject(XMLReadable readable);
}
