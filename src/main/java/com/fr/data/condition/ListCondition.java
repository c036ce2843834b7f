/*
 * Evaluates a row against a list of conditions strictly from left to right, with no precedence
 * between AND and OR: each later entry is ORed or ANDed onto the result so far. readXML is called
 * once per child element. It builds an entry from the join attribute and keeps it only if a nested
 * Condition was read. writeXML writes the entries back in the same shape.
 */
package com.fr.data.condition;

import com.fr.data.Condition;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined from left to right by AND or OR; with none every row passes.
 * XML: &lt;Condition class="...ListCondition"&gt;&lt;JoinCondition join="0|1"&gt;&lt;Condition class=.../&gt;...
 */
public class ListCondition implements Condition {
	public static final int AND = 0;
	public static final int OR = 1;

	private List<JoinCondition> joinConditions = new ArrayList<JoinCondition>();

	public int getJoinConditionCount() {
		return joinConditions.size();
	}

	public JoinCondition getJoinCondition(int index) {
		return joinConditions.get(index);
	}

	public void readXML(XMLableReader reader) {
		if (reader.isChildNode() && "JoinCondition".equals(reader.getTagName())) {
			// A missing join attribute means AND.
			final JoinCondition join = new JoinCondition(reader.getAttrAsInt("join", AND));
			reader.readXMLObject(child -> {
				if (child.isChildNode() && "Condition".equals(child.getTagName())) {
					join.condition = DataCoreXmlUtils.readXMLCondition(child);
				}
			});
			// An entry whose nested Condition was missing or of an unknown type is dropped, so
			// eval never meets a null condition.
			if (join.condition != null) {
				joinConditions.add(join);
			}
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		for (int i = 0; i < joinConditions.size(); i++) {
			writer.startTAG("JoinCondition").attr("join", joinConditions.get(i).join);
			DataCoreXmlUtils.writeXMLCondition(writer, joinConditions.get(i).condition);
			writer.end();
		}
	}

	public boolean eval(DataModel model, int row, Calculator calculator) throws TableDataException {
		boolean result = true;
		for (int i = 0; i < joinConditions.size(); i++) {
			JoinCondition join = joinConditions.get(i);
			// The first entry's join is ignored; its result only seeds the fold. For example, [A,
			// OR B, AND C] gives (A || B) && C, not A || (B && C).
			if (i == 0) {
				result = join.condition.eval(model, row, calculator);
			} else if (join.join == OR) {
				// This short-circuits: once the result is true, an OR entry's condition is not
				// evaluated.
				result = result || join.condition.eval(model, row, calculator);
			} else {
				result = result && join.condition.eval(model, row, calculator);
			}
		}
		return result;
	}

	/** A condition and how it joins the ones before it. */
	public static class JoinCondition {
		private final int join;
		private Condition condition;

		JoinCondition(int join) {
			this.join = join;
		}

		public Condition getCondition() {
			return condition;
		}
	}
}
