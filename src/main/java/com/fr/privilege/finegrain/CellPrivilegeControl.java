package com.fr.privilege.finegrain;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The roles that may not see a cell, and the values other roles see in its place.
 * XML adds {@code <NewValue role="...">value</NewValue>}.
 */
public class CellPrivilegeControl extends PrivilegeControl {

    /**
     * Insertion order is kept, so the XML is written in the order it was read.
     */
    private Map<String, Object> newValues = new LinkedHashMap<String, Object>();

    /**
     * The value shown to the first of the roles that has one; null: the cell's own.
     */
    public Object getNewValueFromRole(String[] roles) {
        if (roles == null) {
            return null;
        }
        // The order of roles decides: the first role with a value wins, even when a later role has
        // another.
        for (int i = 0; i < roles.length; i++) {
            Object value = newValues.get(roles[i]);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return super.isEmpty() && newValues.isEmpty();
    }

    public void readXML(XMLableReader reader) {
        super.readXML(reader);
        if (reader.isChildNode() && "NewValue".equals(reader.getTagName())) {
            String role = reader.getAttrAsString("role", null);
            // A NewValue without a role is skipped; a repeated role keeps the last value.
            if (role != null) {
                newValues.put(role, reader.getElementValue());
            }
        }
    }

    protected void writeChildrenXML(XMLPrintWriter writer) {
        super.writeChildrenXML(writer);
        for (Map.Entry<String, Object> entry : newValues.entrySet()) {
            writer.startTAG("NewValue").attr("role", entry.getKey()).textNode(String.valueOf(entry.getValue())).end();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        CellPrivilegeControl cloned = (CellPrivilegeControl) super.clone();
        // The clone gets its own map, but the values themselves are shared.
        cloned.newValues = new LinkedHashMap<String, Object>(newValues);
        return cloned;
    }

    public boolean equals(Object obj) {
        // The cast holds because super.equals only accepts the same class.
        return super.equals(obj) && newValues.equals(((CellPrivilegeControl) obj).newValues);
    }

    public int hashCode() {
        // Equal objects have equal invisible roles, so the inherited hash keeps equals and
        // hashCode consistent.
        return super.hashCode();
    }
}
