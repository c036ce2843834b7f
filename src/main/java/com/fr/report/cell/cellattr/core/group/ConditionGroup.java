package com.fr.report.cell.cellattr.core.group;

import com.fr.data.Condition;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A group of a custom grouper: its name (the value shown) and the condition of its rows.
 * XML: &lt;ConditionGroup name=""&gt;&lt;Condition class=.../&gt;&lt;/ConditionGroup&gt;
 */
public class ConditionGroup implements XMLReadable, XMLWriter {
	private String name;
	/**
	 * Null means the group takes every row.
	 */
	private Condition condition;

	public String getName() {
		return name;
	}

	public Condition getCondition() {
		return condition;
	}

	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			// A missing name attribute leaves the name null.
			name = reader.getAttrAsString("name", null);
		} else if (reader.isChildNode() && "Condition".equals(reader.getTagName())) {
			condition = DataCoreXmlUtils.readXMLCondition(reader);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.attr("name", name);
		// Without a condition no Condition child is written, and reading it back leaves it null.
		if (condition != null) {
			DataCoreXmlUtils.writeXMLCondition(writer, condition);
		}
	}
}
