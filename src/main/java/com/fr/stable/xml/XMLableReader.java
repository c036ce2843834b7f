package com.fr.stable.xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an XML document into XMLReadable objects. The reader stands on one element at a time:
 * readXMLObject hands the element to the object first (isAttr), then each child element in turn
 * (isChildNode); the object reads a child's own children by calling readXMLObject again.
 */
public class XMLableReader {
	private final XMLVersion version;
	private final Map contextAttributes = new HashMap();
	private Element current;
	/**
	 * False while the object reads its own element, true while it reads one of that element's
	 * children.
	 */
	private boolean childNode;

	private XMLableReader(Element root) {
		this.current = root;
		String v = root.getAttribute("xmlVersion");
		// The DOM gives "" for a missing attribute, so both missing and empty mean the current
		// version.
		this.version = v.length() == 0 ? XMLVersion.CURRENT : new XMLVersion(v);
	}

	/** A reader standing on the root element of the document. */
	public static XMLableReader createXMLableReader(InputStream in, String encoding) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE makes parsing fail, so a document can declare no entities of its own and
		// pull in no external ones.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// A Reader is passed, so the given encoding decides the characters and the XML
		// declaration's encoding is not used.
		InputSource source = new InputSource(new InputStreamReader(in, encoding));
		return new XMLableReader(factory.newDocumentBuilder().parse(source).getDocumentElement());
	}

	public void readXMLObject(XMLReadable readable) {
		Element element = current;
		// Restored in finally so that a nested readXMLObject returns the reader to the child the
		// outer loop stands on, even when reading throws.
		boolean wasChild = childNode;
		try {
			childNode = false;
			readable.readXML(this);
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				// Only element children are handed on; text is read through getElementValue
				// instead.
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					current = (Element) nodes.item(i);
					childNode = true;
					readable.readXML(this);
				}
			}
		} finally {
			current = element;
			childNode = wasChild;
		}
	}

	/** True while the object is handed its own element. */
	public boolean isAttr() {
		return !childNode;
	}

	/** True while the object is handed one of its child elements. */
	public boolean isChildNode() {
		return childNode;
	}

	public String getTagName() {
		return current.getTagName();
	}

	public String getAttrAsString(String name, String defaultValue) {
		// An attribute that is present but empty gives "", not the default.
		return current.hasAttribute(name) ? current.getAttribute(name) : defaultValue;
	}

	public int getAttrAsInt(String name, int defaultValue) {
		String value = getAttrAsString(name, null);
		// Surrounding spaces are ignored; text that is not a number throws NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getAttrAsBoolean(String name, boolean defaultValue) {
		String value = getAttrAsString(name, null);
		// Any value other than "true", in any case, reads as false, not as the default.
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public long getAttrAsLong(String name, long defaultValue) {
		String value = getAttrAsString(name, null);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	/** The text directly inside the current element; null when it holds none. */
	public String getElementValue() {
		StringBuilder text = null;
		NodeList nodes = current.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			short type = nodes.item(i).getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				// Text split by comments or CDATA sections is joined; text inside nested elements
				// is left out.
				text = text == null ? new StringBuilder() : text;
				text.append(nodes.item(i).getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	public XMLVersion getXMLVersion() {
		return version;
	}

	/** An object the reading code shares by its type; null when none is set. */
	public Object getContextAttribute(Class type) {
		return contextAttributes.get(type);
	}

	/** The document is read whole on creation; nothing stays open. */
	public void close() {
	}
}
