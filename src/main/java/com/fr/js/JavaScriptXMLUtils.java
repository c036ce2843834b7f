package com.fr.js;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/** Reads and writes a JavaScript as an element naming its class. */
public class JavaScriptXMLUtils {
	private JavaScriptXMLUtils() {
	}

	/** The JavaScript of the reader's current element; null when it names no JavaScript class. */
	public static JavaScript readJavaScript(XMLableReader reader) {
		String className = reader.getAttrAsString("class", null);
		if (className == null) {
			return null;
		}
		JavaScript js;
		try {
			// false: naming the class does not initialise it; it is created only after the type
			// check.
			Class cls = Class.forName(className, false, JavaScriptXMLUtils.class.getClassLoader());
			if (!JavaScript.class.isAssignableFrom(cls)) {
				return null;
			}
			// Needs an accessible no-argument constructor; any failure to load or create becomes
			// an IllegalArgumentException.
			js = (JavaScript) cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create JavaScript " + className, e);
		}
		reader.readXMLObject(js);
		return js;
	}

	public static void writeJavaScript(XMLPrintWriter writer, JavaScript js, String tagName) {
		// The class attribute lets readJavaScript create the same subclass again.
		writer.startTAG(tagName).attr("class", js.getClass().getName());
		js.writeXML(writer);
		writer.end();
	}
}
