package com.fr.report.cell.cellattr.core.group;

import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.Parameter;
import com.fr.cache.list.IntList;
import com.fr.data.Condition;
import com.fr.data.DataUtils;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataColumn;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.NameSpace;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A cell's data column: a column of a data set, expanded into its groups. The rows are filtered
 * by the condition, divided by the grouper (equal values together by default) and the groups
 * sorted by value (order 1 ascending, 2 descending, 0 as found); a result formula other than
 * "$$$" then gives each group's value ($$$ the group's value, columns those of its first row).
 * A reselected column takes all rows of the data set, not those of its parent cells; with
 * parameters it reads the data set with them.
 * XML: &lt;Attributes dsName="" columnName="" [columnIndex="0"] reselect="false" order="0" [result="$$$*2"]/&gt;
 * &lt;Condition class=.../&gt; &lt;RG class=.../&gt; &lt;Parameters&gt;&lt;Parameter name="" value="text or =formula"/&gt;&lt;/Parameters&gt;
 */
public class DSColumn implements XMLReadable, XMLWriter {
	/**
	 * Any order other than 1 or 2 leaves the groups in the grouper's order.
	 */
	public static final int NO_SORT = 0;
	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;

	private String dsName;
	private TableDataColumn column;
	/**
	 * Defaults to grouping equal values, used when no RG element is read.
	 */
	private RecordGrouper grouper = new FunctionGrouper();
	private Condition condition;
	private Parameter[] parameters = new Parameter[0];
	private boolean reselect;
	private int order = NO_SORT;
	private String result;

	public String getDSName() {
		return dsName;
	}

	public TableDataColumn getColumn() {
		return column;
	}

	public RecordGrouper getGrouper() {
		return grouper;
	}

	public Condition getCondition() {
		return condition;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	/** The formula of each group's value, from its value $$$; null or "$$$" for the value itself. */
	public String getResult() {
		return result;
	}

	public boolean isReselect() {
		return reselect;
	}

	/**
	 * Whether the rows are filtered, the groups sorted, their values computed, or the data set
	 * read with parameters.
	 */
	public boolean isAttrNotEmpty() {
		// The reselect flag and the grouper are not counted here.
		return condition != null || order != NO_SORT || !isPlainResult() || parameters.length > 0;
	}

	private boolean isPlainResult() {
		return result == null || "$$$".equals(result);
	}

	/**
	 * The groups of the given rows of the model in the column (-1: no column): filtered,
	 * grouped and sorted. None when the data set cannot be read.
	 */
	public Group[] dealwith_condition_group_sort_select_result(DataModel model, int column, int[] rows, Calculator calculator) {
		try {
			if (condition != null) {
				IntList passed = new IntList();
				for (int i = 0; i < rows.length; i++) {
					if (condition.eval(model, rows[i], calculator)) {
						passed.add(rows[i]);
					}
				}
				// From here on only the rows that met the condition are grouped.
				rows = passed.toArray();
			}
			com.fr.data.impl.Group[] found = grouper.groupRows(model, column, rows, calculator);
			Group[] groups = new Group[found.length];
			for (int i = 0; i < found.length; i++) {
				groups[i] = new Group(found[i].getValue(), found[i].getArray().toArray());
			}
			if (order == ASCENDING || order == DESCENDING) {
				final int sign = order == ASCENDING ? 1 : -1;
				// Arrays.sort on objects is stable, so equal values keep the grouper's order. The
				// sign flips the comparison for DESCENDING.
				Arrays.sort(groups, (g1, g2) -> sign * DataUtils.compare(g1.getValue(), g2.getValue()));
			}
			// Without a calculator the grouped values are kept as they are.
			if (!isPlainResult() && calculator != null) {
				for (int i = 0; i < groups.length; i++) {
					groups[i] = new Group(resultOf(model, groups[i], calculator), groups[i].getArray());
				}
			}
			return groups;
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return new Group[0];
		}
	}

	private Object resultOf(DataModel model, Group group, Calculator calculator) {
		int[] rows = group.getArray();
		// The row name space is built on the group's first row. An empty group gets no model and
		// row -1, so column names have no row to read.
		NameSpace groupSpace = DataUtils.createRowNameSpace(rows.length > 0 ? model : null, rows.length > 0 ? rows[0] : -1, group.getValue());
		calculator.pushNameSpace(groupSpace);
		try {
			// A leading "=" is dropped, so "=$$$*2" and "$$$*2" give the same value.
			return calculator.evalValue(result.startsWith("=") ? result.substring(1) : result);
		} catch (UtilEvalError e) {
			FRContext.getLogger().error(e.getMessage(), e);
			// A formula error keeps the group's own value rather than failing the whole column.
			return group.getValue();
		} finally {
			// Removed in finally so the calculator's name spaces are as before, even on error.
			calculator.removeNameSpace(groupSpace);
		}
	}

	/** The groups of the parent rows (all rows when null), as above. */
	public Iterator dataIterator(DataModel model, int column, int[] parents, Calculator calculator) {
		// Only null means all rows; an empty array yields no rows and no groups.
		int[] rows = parents;
		if (rows == null) {
			try {
				rows = new int[model.getRowCount()];
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				// An unreadable row count gives no rows, and so no groups.
				rows = new int[0];
			}
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		return Arrays.asList(dealwith_condition_group_sort_select_result(model, column, rows, calculator)).iterator();
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		String tagName = reader.getTagName();
		if ("Attributes".equals(tagName)) {
			dsName = reader.getAttrAsString("dsName", null);
			String columnName = reader.getAttrAsString("columnName", null);
			// columnName wins over columnIndex; with neither, column 0 is used.
			column = columnName != null ? new TableDataColumn(columnName) : new TableDataColumn(reader.getAttrAsInt("columnIndex", 0));
			// Only "true", in any case, sets reselect; anything else is false.
			reselect = Boolean.valueOf(reader.getAttrAsString("reselect", "false"));
			order = reader.getAttrAsInt("order", NO_SORT);
			result = reader.getAttrAsString("result", null);
		} else if ("Condition".equals(tagName)) {
			condition = DataCoreXmlUtils.readXMLCondition(reader);
		} else if ("RG".equals(tagName)) {
			try {
				// Loaded without initialising. A class that is missing or not a RecordGrouper is
				// logged, and the grouper read before stays.
				Class<? extends RecordGrouper> grouperClass = Class.forName(reader.getAttrAsString("class", FunctionGrouper.class.getName()), false, DSColumn.class.getClassLoader()).asSubclass(RecordGrouper.class);
				grouper = grouperClass.getDeclaredConstructor().newInstance();
				reader.readXMLObject(grouper);
			} catch (Exception e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}
		} else if ("Parameters".equals(tagName)) {
			final List<Parameter> list = new ArrayList<Parameter>();
			reader.readXMLObject(child -> {
				if (child.isChildNode() && "Parameter".equals(child.getTagName())) {
					String value = child.getAttrAsString("value", null);
					// A value starting with "=" becomes a formula; others stay plain text, and a
					// missing value is null.
					list.add(new Parameter(child.getAttrAsString("name", null), value != null && value.startsWith("=") ? new Formula(value) : value));
				}
			});
			parameters = list.toArray(new Parameter[list.size()]);
		}
	}

	/** The attributes, the condition, the grouper and the parameters. */
	public void writeXML(XMLPrintWriter writer) {
		String name = TableDataColumn.getColumnName(column);
		writer.startTAG("Attributes").attr("dsName", dsName);
		// A name of the form #n is written as the zero-based index n - 1, e.g. "#3" as columnIndex
		// 2.
		if (name != null && name.startsWith("#")) {
			writer.attr("columnIndex", Integer.parseInt(name.substring(1)) - 1);
		} else {
			writer.attr("columnName", name);
		}
		writer.attr("reselect", reselect).attr("order", order).attr("result", result).end();
		if (condition != null) {
			DataCoreXmlUtils.writeXMLCondition(writer, condition);
		}
		// The grouper is always written, even the default one; parameters only when there are any.
		writer.startTAG("RG").attr("class", grouper.getClass().getName());
		grouper.writeXML(writer);
		writer.end();
		if (parameters.length > 0) {
			writer.startTAG("Parameters");
			for (int i = 0; i < parameters.length; i++) {
				Object value = parameters[i].getValue();
				writer.startTAG("Parameter").attr("name", parameters[i].getName())
						.attr("value", value instanceof Formula ? ((Formula) value).getContent() : value == null ? null : value.toString()).end();
			}
			writer.end();
		}
	}
}
