package com.fr.js;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/** The hyperlinks of a cell or a floating element, in order. */
public class NameJavaScriptGroup implements XMLReadable, Cloneable, Serializable {
	private List hyperlinks = new ArrayList();

	public NameJavaScriptGroup() {
	}

	/** A group of the one action, under an empty name; no action gives an empty group. */
	public NameJavaScriptGroup(JavaScript javaScript) {
		if (javaScript != null) {
			hyperlinks.add(new NameJavaScript("", javaScript));
		}
	}

	public int size() {
		return hyperlinks.size();
	}

	public NameJavaScript getNameHyperlink(int index) {
		return (NameJavaScript) hyperlinks.get(index);
	}

	public void readXML(XMLableReader reader) {
		if (reader.isChildNode() && "NameJavaScript".equals(reader.getTagName())) {
			NameJavaScript hyperlink = new NameJavaScript();
			reader.readXMLObject(hyperlink);
			hyperlinks.add(hyperlink);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("NameJavaScriptGroup");
		for (int i = 0; i < hyperlinks.size(); i++) {
			getNameHyperlink(i).writeXML(writer);
		}
		writer.end();
	}

	public Object clone() throws CloneNotSupportedException {
		NameJavaScriptGroup copy = (NameJavaScriptGroup) super.clone();
		copy.hyperlinks = new ArrayList();
		for (int i = 0; i < hyperlinks.size(); i++) {
			copy.hyperlinks.add(getNameHyperlink(i).clone());
		}
		return copy;
	}
}
