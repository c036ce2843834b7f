/*
 * Keeps a set of role names hidden from an element, answers whether given roles are hidden, and
 * reads and writes that set as XML child tags. Reading adds one role per Role child node; writing
 * puts a PrivilegeControl tag around writeChildrenXML, which subclasses extend to add their own
 * children. The set keeps insertion order, so roles are written back in the order they were read.
 */
package com.fr.privilege.finegrain;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The roles that may not see an element. XML: {@code <PrivilegeControl><Role name="..."/></PrivilegeControl>}.
 */
public class PrivilegeControl implements XMLReadable, Cloneable, Serializable {

    /**
     * Ordered and free of duplicates, so adding a role twice keeps a single entry.
     */
    private Set<String> invisibleRoles = new LinkedHashSet<String>();

    public boolean isEmpty() {
        return invisibleRoles.isEmpty();
    }

    public void addInvisibleRole(String role) {
        invisibleRoles.add(role);
    }

    public void removeInvisibleRole(String role) {
        invisibleRoles.remove(role);
    }

    public boolean checkInvisible(String role) {
        return role != null && invisibleRoles.contains(role);
    }

    /**
     * Invisible when any of the roles is.
     */
    public boolean checkInvisible(String[] roles) {
        // Null arrays, like empty ones, hide nothing; one hidden role among several is enough, so
        // {"a","b"} with only b hidden gives true.
        if (roles == null) {
            return false;
        }
        for (int i = 0; i < roles.length; i++) {
            if (checkInvisible(roles[i])) {
                return true;
            }
        }
        return false;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && "Role".equals(reader.getTagName())) {
            String role = reader.getAttrAsString("name", null);
            if (role != null) {
                invisibleRoles.add(role);
            }
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("PrivilegeControl");
        writeChildrenXML(writer);
        writer.end();
    }

    protected void writeChildrenXML(XMLPrintWriter writer) {
        for (String role : invisibleRoles) {
            writer.startTAG("Role").attr("name", role).end();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        PrivilegeControl cloned = (PrivilegeControl) super.clone();
        // Copies the set so the clone's roles can change without touching the original's.
        cloned.invisibleRoles = new LinkedHashSet<String>(invisibleRoles);
        return cloned;
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && invisibleRoles.equals(((PrivilegeControl) obj).invisibleRoles);
    }

    public int hashCode() {
        return invisibleRoles.hashCode();
    }
}
