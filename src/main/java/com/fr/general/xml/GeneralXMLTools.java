package com.fr.general.xml;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.imageio.ImageIO;

import com.fr.base.Base64;
import com.fr.base.FRContext;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A cell or float element value in XML: an O element whose t attribute names the type and whose
 * text holds the value (a picture as Base64 PNG); an object that writes itself as XML is an O
 * element of t="XMLable" naming its class, holding what the object writes.
 */
public class GeneralXMLTools {
	private GeneralXMLTools() {
	}

	/** Writes the value as an O element; nothing for null or a value of no known kind. */
	public static void writeObject(XMLPrintWriter writer, Object value) {
		if (value == null) {
			return;
		}
		String type = typeOf(value);
		if (type == null) {
			return;
		}
		// The type goes in an attribute so the reader knows how to parse the text.
		writer.startTAG("O").attr("t", type);
		if (value instanceof XMLWriter) {
			// The class name lets readObject make the object again, through its no-argument
			// constructor.
			writer.attr("class", value.getClass().getName());
			((XMLWriter) value).writeXML(writer);
		} else if (value instanceof Image) {
			writer.textNode(Base64.encode((Image) value, "png"));
		} else if (value instanceof Date) {
			// Dates as milliseconds since the epoch, so no time zone or pattern is needed to read
			// them back.
			writer.textNode(String.valueOf(((Date) value).getTime()));
		} else {
			writer.textNode(value.toString());
		}
		writer.end();
	}

	private static String typeOf(Object value) {
		// XMLWriter is checked first: an object that writes itself wins over any other type it
		// also is.
		if (value instanceof XMLWriter) {
			return "XMLable";
		}
		if (value instanceof String) {
			return "S";
		}
		if (value instanceof Integer) {
			return "I";
		}
		if (value instanceof Long) {
			return "L";
		}
		if (value instanceof Double) {
			return "D";
		}
		if (value instanceof Float) {
			return "F";
		}
		if (value instanceof BigDecimal) {
			return "BigDecimal";
		}
		if (value instanceof Boolean) {
			return "B";
		}
		if (value instanceof Date) {
			return "Date";
		}
		if (value instanceof Image) {
			return "Image";
		}
		// Values of other types are skipped by writeObject, not written as text.
		return null;
	}

	/**
	 * The value of the O element the reader stands on. readXMLable: an object that reads itself
	 * is made from its class and read; else such an element gives null.
	 */
	public static Object readObject(XMLableReader reader, boolean readXMLable) {
		// A missing t attribute reads as a string.
		String type = reader.getAttrAsString("t", "S");
		if ("XMLable".equals(type)) {
			return readXMLable ? readXMLable(reader) : null;
		}
		String text = reader.getElementValue();
		// An element without text gives null, even for type S.
		if (text == null) {
			return null;
		}
		try {
			if ("S".equals(type)) {
				return text;
			} else if ("I".equals(type)) {
				// Number texts are trimmed, as whitespace around them would fail the parse.
				return Integer.valueOf(text.trim());
			} else if ("L".equals(type)) {
				return Long.valueOf(text.trim());
			} else if ("D".equals(type)) {
				return Double.valueOf(text.trim());
			} else if ("F".equals(type)) {
				return Float.valueOf(text.trim());
			} else if ("BigDecimal".equals(type)) {
				return new BigDecimal(text.trim());
			} else if ("B".equals(type)) {
				return Boolean.valueOf(text.trim());
			} else if ("Date".equals(type)) {
				return new Date(Long.parseLong(text.trim()));
			} else if ("Image".equals(type)) {
				// Reads back the Base64 PNG that writeObject writes; ImageIO.read gives null for
				// data it cannot decode.
				return ImageIO.read(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(text.trim())));
			}
		} catch (NumberFormatException e) {
			FRContext.getLogger().error("value not read: " + text, e);
		} catch (IOException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		// Text that fails to parse, or a type not listed, comes back as the raw string.
		return text;
	}

	private static Object readXMLable(XMLableReader reader) {
		String className = reader.getAttrAsString("class", null);
		try {
			// The class is loaded without being initialised; one that is no XMLWriter throws
			// ClassCastException, caught below.
			Object value = Class.forName(className, false, GeneralXMLTools.class.getClassLoader()).asSubclass(XMLWriter.class).getDeclaredConstructor().newInstance();
			if (value instanceof XMLReadable) {
				reader.readXMLObject((XMLReadable) value);
			}
			return value;
		} catch (Exception e) {
			FRContext.getLogger().error("value not read: " + className, e);
			// Any failure to make or read the object gives null, after logging.
			return null;
		}
	}
}
