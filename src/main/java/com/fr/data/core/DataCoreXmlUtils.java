package com.fr.data.core;

import com.fr.base.FRContext;
import com.fr.base.TableData;
import com.fr.data.Condition;
import com.fr.data.TableDataSource;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * Reads data sets and conditions from template XML: the element's class attribute names the
 * type (for a data set, the tag may name a type of com.fr.data.impl instead), which reads the
 * rest.
 */
public class DataCoreXmlUtils {
	private DataCoreXmlUtils() {
	}

	/** The data set of the element at the reader; null if its type is unknown. */
	public static TableData readXMLTableData(XMLableReader reader) {
		String className = reader.getAttrAsString("class", null);
		// With no class attribute, the tag names the type: a tag X gives com.fr.data.impl.X.
		if (className == null) {
			className = "com.fr.data.impl." + reader.getTagName();
		}
		// Null when the class is not found, is not a TableData or cannot be created. Nothing is
		// read then.
		TableData tableData = (TableData) create(className, TableData.class);
		if (tableData != null) {
			reader.readXMLObject(tableData);
		}
		return tableData;
	}

	/**
	 * Reads the TableDataMap element at the reader into the source: each child data set under its
	 * name attribute; one of an unknown type is left out.
	 */
	public static void readXMLTableDataMap(XMLableReader reader, final TableDataSource source) {
		reader.readXMLObject(new XMLReadable() {
			public void readXML(XMLableReader child) {
				if (child.isChildNode()) {
					// Null when the attribute is missing; it is passed on as it is.
					String name = child.getAttrAsString("name", null);
					TableData tableData = readXMLTableData(child);
					if (tableData != null) {
						source.putTableData(name, tableData);
					}
				}
			}
		});
	}

	/** The condition of the element at the reader; null if its type is unknown. */
	public static Condition readXMLCondition(XMLableReader reader) {
		// A missing class attribute makes Class.forName fail and gives null, as an unknown type
		// does.
		Condition condition = (Condition) create(reader.getAttrAsString("class", null), Condition.class);
		if (condition != null) {
			reader.readXMLObject(condition);
		}
		return condition;
	}

	/** Writes the condition as a Condition element naming its class, as readXMLCondition reads it. */
	public static void writeXMLCondition(XMLPrintWriter writer, Condition condition) {
		// The runtime class is written, so a subclass reads back as itself.
		writer.startTAG("Condition").attr("class", condition.getClass().getName());
		condition.writeXML(writer);
		writer.end();
	}

	private static Object create(String className, Class type) {
		try {
			// Loaded without initialising, so a class of the wrong type runs no static code.
			Class c = Class.forName(className, false, DataCoreXmlUtils.class.getClassLoader());
			// Only a subtype of the wanted type is created, and it needs a no-argument
			// constructor.
			if (type.isAssignableFrom(c)) {
				return c.getDeclaredConstructor().newInstance();
			}
		} catch (Exception e) {
			// Any failure, including a throwing constructor, is logged here and again as unknown
			// below.
			FRContext.getLogger().error(e.getMessage(), e);
		}
		FRContext.getLogger().error("Unknown " + type.getSimpleName() + ": " + className);
		return null;
	}
}
