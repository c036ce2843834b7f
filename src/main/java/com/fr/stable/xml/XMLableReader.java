package com.fr.stable.xml;

/**
 * Reads an XML document element by element; each readable gets the events of its own element.
 */
public abstract class XMLableReader {

    public abstract boolean isChildNode();

    public abstract boolean isAttr();

    public abstract String getTagName();

    public abstract String getAttrAsString(String name, String defaultValue);

    public abstract int getAttrAsInt(String name, int defaultValue);

    public abstract boolean getAttrAsBoolean(String name, boolean defaultValue);

    public abstract String getElementValue();

    public abstract void readXMLObject(XMLReadable readable);
}
