package com.fr.js;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fr.base.Formula;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ParameterProvider;
import com.fr.stable.script.ExTool;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/** The hyperlinks of a cell or a floating element, in order. */
public class NameJavaScriptGroup implements XMLReadable, Cloneable, Serializable {
	/**
	 * NameJavaScript items, in the order read or added.
	 */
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

	/**
	 * The formulas among the hyperlinks' parameters, their cell references rewritten (by the
	 * calculator's ExTool) for the result cell at the place given.
	 */
	public void analyzeCorrelative(Calculator calculator, ExTool exTool, ColumnRow columnRow) {
		for (int i = 0; i < hyperlinks.size(); i++) {
			JavaScript js = getNameHyperlink(i).getJavaScript();
			// A hyperlink without an action, or an action without parameters, is skipped.
			ParameterProvider[] parameters = js == null ? null : js.getParameters();
			for (int j = 0; parameters != null && j < parameters.length; j++) {
				// Only formulas are rewritten; other values stay as they are.
				if (parameters[j].getValue() instanceof Formula) {
					Formula formula = (Formula) parameters[j].getValue();
					// Changes the Formula object itself, so everything holding that parameter sees
					// the new content.
					formula.setContent(calculator.exStatement(columnRow, formula.getPureContent()));
				}
			}
		}
	}

	public void readXML(XMLableReader reader) {
		// Each NameJavaScript child is appended after the hyperlinks already held; other children
		// are ignored.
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
		// A new list, so adding to or removing from the copy leaves this group as it is.
		copy.hyperlinks = new ArrayList();
		for (int i = 0; i < hyperlinks.size(); i++) {
			// Each hyperlink is cloned as well, with its action.
			copy.hyperlinks.add(getNameHyperlink(i).clone());
		}
		return copy;
	}
}
