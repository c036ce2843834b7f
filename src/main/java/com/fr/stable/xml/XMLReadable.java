package com.fr.stable.xml;

/** What reads itself from XML: called with the reader on its element and on each child element. */
public interface XMLReadable {
	void readXML(XMLableReader reader);
}
