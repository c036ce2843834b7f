package com.fr.data.impl;

import com.fr.base.TableData;
import com.fr.general.data.DataModel;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data set read by SQL on a database connection. The query stays as written; each ${name} in
 * it (with or without quotes around it) is bound as a value: the parameter's value in the
 * calculator ($name), else its default.
 * XML: &lt;Parameters&gt;&lt;Parameter name="" value=""/&gt;...&lt;/Parameters&gt;
 * &lt;Connection name=""/&gt;&lt;Query&gt;SQL&lt;/Query&gt;
 */
public class DBTableData implements TableData {
	/**
	 * The quotes are part of the match, so '${name}' becomes a bare ? rather than '?'. Group 1 is
	 * the name, with no spaces or closing brace in it. For example "a = '${ id }'" gives the name
	 * "id".
	 */
	private static final Pattern PARAMETER = Pattern.compile("'?\\$\\{\\s*([^}\\s]+)\\s*\\}'?");

	private String database;
	private String query;
	private Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public DBTableData() {
	}

	public DBTableData(String database, String query) {
		this.database = database;
		this.query = query;
	}

	/** The name of the connection. */
	public String getDatabase() {
		return database;
	}

	/** The SQL as written, ${name} parameters and all. */
	public String getQuery() {
		return query;
	}

	public DataModel createDataModel(Calculator calculator) {
		final List<Object> values = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		// A null query prepares an empty statement and binds no values.
		Matcher m = PARAMETER.matcher(query == null ? "" : query);
		while (m.find()) {
			// Values are added in match order, so value i is bound to placeholder i + 1 below.
			values.add(parameterValue(m.group(1), calculator));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		final String statement = sql.toString();
		return new AbstractDBDataModel(database) {
			protected PreparedStatement prepare(Connection conn) throws SQLException {
				PreparedStatement ps = conn.prepareStatement(statement);
				for (int i = 0; i < values.size(); i++) {
					ps.setObject(i + 1, values.get(i));
				}
				return ps;
			}
		};
	}

	private Object parameterValue(String name, Calculator calculator) {
		Object value = null;
		if (calculator != null) {
			try {
				value = calculator.evalValue("$" + name);
			} catch (UtilEvalError e) {
				// not given: the default value
			}
		}
		// A null value from the calculator also falls back to the default. A name with neither
		// gives null, which is passed to setObject as it is.
		return value == null ? parameters.get(name) : value;
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		String tagName = reader.getTagName();
		if ("Connection".equals(tagName)) {
			database = reader.getAttrAsString("name", null);
		} else if ("Query".equals(tagName)) {
			query = reader.getElementValue();
		} else if ("Parameters".equals(tagName)) {
			reader.readXMLObject(child -> {
				if (child.isChildNode() && "Parameter".equals(child.getTagName())) {
					// A repeated name keeps its first position and its last value. Defaults are
					// read as strings.
					parameters.put(child.getAttrAsString("name", null), child.getAttrAsString("value", null));
				}
			});
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("Connection").attr("name", database).end();
		writer.startTAG("Query").textNode(query).end();
		writer.startTAG("Parameters");
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			writer.startTAG("Parameter").attr("name", parameter.getKey())
					.attr("value", parameter.getValue() == null ? null : parameter.getValue().toString()).end();
		}
		writer.end();
	}
}
