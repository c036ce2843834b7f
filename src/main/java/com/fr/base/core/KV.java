/*
 * Holds a key and an arbitrary value and maps them to a KV element. The key is an attribute, and
 * the value is a nested object that GeneralXMLTools writes and reads.
 */
package com.fr.base.core;

import com.fr.general.xml.GeneralXMLTools;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

/** A name and its value (a parameter of a sub-report or of an executed book); in XML a KV element. */
public class KV implements XMLReadable, XMLWriter {
	private String key;
	private Object value;

	public KV() {
	}

	public KV(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public void readXML(XMLableReader reader) {
		// Acts only on a KV child node; any other node leaves key and value unchanged.
		if (reader.isChildNode() && "KV".equals(reader.getTagName())) {
			key = reader.getAttrAsString("key", null);
			// The inner reader sets the outer value from an O child; without one, value keeps what
			// it held before.
			reader.readXMLObject(new XMLReadable() {
				public void readXML(XMLableReader reader) {
					if (reader.isChildNode() && "O".equals(reader.getTagName())) {
						value = GeneralXMLTools.readObject(reader, true);
					}
				}
			});
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("KV").attr("key", key);
		GeneralXMLTools.writeObject(writer, value);
		writer.end();
	}
}
