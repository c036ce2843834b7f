package com.fr.stable.xml;

/** Reads itself from XML. (Borrowed: the XML helpers own this type.) */
public interface XMLReadable {

	void readXML(XMLableReader reader);
}
