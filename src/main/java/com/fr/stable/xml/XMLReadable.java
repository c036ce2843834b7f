package com.fr.stable.xml;

/**
 * What reads itself from XML. XMLableReader.readXMLObject calls readXML once on the element
 * itself (isAttr) and once on each child element (isChildNode).
 */
public interface XMLReadable {
	/**
	 * The same method sees the element and its children, so it must check isAttr or isChildNode.
	 */
	void readXML(XMLableReader reader);
}
