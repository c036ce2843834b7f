/*
 * Builds one group per ConditionGroup, in list order, by testing every row against that group's
 * condition. The groups are kept in the list filled by readXML and written back by writeXML. For
 * example, with conditions x>5 and none, and rows 0 to 2 where only row 1 has x>5, the result is
 * the group [1] followed by the group [0,1,2].
 */
package com.fr.report.cell.cellattr.core.group;

import com.fr.cache.list.IntList;
import com.fr.data.impl.Group;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups rows by conditions: one group per condition group that some row meets, in their order,
 * its value the group's name; a row may fall in several groups or in none.
 * XML: &lt;RG class="...CustomGrouper"&gt;&lt;ConditionGroup .../&gt;...&lt;/RG&gt;
 */
public class CustomGrouper extends RecordGrouper {
	private List<ConditionGroup> conditionGroups = new ArrayList<ConditionGroup>();

	public ConditionGroup[] getConditionGroups() {
		// The caller gets a new array, so changing it leaves the list alone.
		return conditionGroups.toArray(new ConditionGroup[conditionGroups.size()]);
	}

	public Group[] groupRows(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException {
		List<Group> list = new ArrayList<Group>();
		for (ConditionGroup conditionGroup : conditionGroups) {
			Group group = new Group(conditionGroup.getName());
			IntList groupRows = group.getArray();
			for (int i = 0; i < rows.length; i++) {
				// A group with no condition takes every row.
				if (conditionGroup.getCondition() == null || conditionGroup.getCondition().eval(model, rows[i], calculator)) {
					groupRows.add(rows[i]);
				}
			}
			// A group that no row meets is dropped, so the result can be shorter than the list.
			if (groupRows.size() > 0) {
				list.add(group);
			}
		}
		return list.toArray(new Group[list.size()]);
	}

	public void readXML(XMLableReader reader) {
		// Each ConditionGroup child is appended, so the order in the XML is the order of the
		// groups.
		if (reader.isChildNode() && "ConditionGroup".equals(reader.getTagName())) {
			ConditionGroup conditionGroup = new ConditionGroup();
			reader.readXMLObject(conditionGroup);
			conditionGroups.add(conditionGroup);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		for (ConditionGroup conditionGroup : conditionGroups) {
			writer.startTAG("ConditionGroup");
			conditionGroup.writeXML(writer);
			writer.end();
		}
	}
}
