/*
 * Holds a cell's insert policy and its default value, kept in a "CellInsertPolicy" XML tag.
 * readXML uses the "null" policy when the attribute is missing. writeXML leaves out a null default
 * and writes any other default as text with toString.
 */
package com.fr.report.cell.cellattr;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * What a cell of a row appended in data entry holds: empty, a copy of the row's value, or a
 * default value.
 */
public class CellInsertPolicyAttr implements XMLReadable, Cloneable, Serializable {

    public static final String INSERT_POLICY_NULL = "null";
    public static final String INSERT_POLICY_COPY = "copy";
    public static final String INSERT_POLICY_DEFAULT = "default";

    private String insertPolicy = INSERT_POLICY_NULL;
    private Object defaultInsertValue;

    public String getInsertPolicy() {
        return insertPolicy;
    }

    public Object getDefaultInsertValue() {
        return defaultInsertValue;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            insertPolicy = reader.getAttrAsString("policy", INSERT_POLICY_NULL);
            // The default always comes back as a String. For example, a numeric default written as
            // 5 is read back as the text "5", not as a number.
            defaultInsertValue = reader.getAttrAsString("default", null);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("CellInsertPolicy").attr("policy", insertPolicy);
        if (defaultInsertValue != null) {
            writer.attr("default", defaultInsertValue.toString());
        }
        writer.end();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
