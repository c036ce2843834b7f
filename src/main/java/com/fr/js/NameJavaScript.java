/*
 * Pairs a hyperlink's name with its action and carries both through XML: the name as an attribute,
 * the action as a JavaScript child element naming its class.
 */
package com.fr.js;

import java.io.Serializable;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/** A hyperlink: its name and its action. */
public class NameJavaScript implements XMLReadable, Cloneable, Serializable {
	private String name;
	private JavaScript javaScript;

	public NameJavaScript() {
	}

	public NameJavaScript(String name, JavaScript javaScript) {
		this.name = name;
		this.javaScript = javaScript;
	}

	public String getName() {
		return name;
	}

	public JavaScript getJavaScript() {
		return javaScript;
	}

	/**
	 * While attributes are current, it reads the name; on a JavaScript child, it builds the action
	 * from that child's class; other tags are ignored.
	 */
	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			name = reader.getAttrAsString("name", null);
		} else if ("JavaScript".equals(reader.getTagName())) {
			javaScript = JavaScriptXMLUtils.readJavaScript(reader);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("NameJavaScript").attr("name", name);
		if (javaScript != null) {
			JavaScriptXMLUtils.writeJavaScript(writer, javaScript, "JavaScript");
		}
		writer.end();
	}

	/**
	 * Clones the action so the copy can change it without touching this one.
	 */
	public Object clone() throws CloneNotSupportedException {
		NameJavaScript copy = (NameJavaScript) super.clone();
		if (javaScript != null) {
			copy.javaScript = (JavaScript) javaScript.clone();
		}
		return copy;
	}
}
