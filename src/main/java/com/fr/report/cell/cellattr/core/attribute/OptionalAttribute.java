/*
 * A cell's optional attributes kept as a map from attribute key to value, where storing null
 * deletes the key, so the map holds only keys that have a value. The two copy methods both build a
 * new map over the same value objects, so a copy can gain or lose keys without touching the
 * source, but a value object changed in place shows in both. Equality and hash come from the map
 * alone.
 */
package com.fr.report.cell.cellattr.core.attribute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cell's optional attributes by key.
 */
public class OptionalAttribute implements Cloneable, Serializable {

    protected Map<CellElementAttribute, Object> attributes = new HashMap<CellElementAttribute, Object>();

    public Object get(CellElementAttribute key) {
        return attributes.get(key);
    }

    public void put(CellElementAttribute key, Object value) {
        // A null value removes the key rather than storing null, so get returns null both for an
        // unset key and for one set to null.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public Object remove(CellElementAttribute key) {
        return attributes.remove(key);
    }

    /**
     * A new map with the same attribute objects, for cells of the analysis view.
     */
    public OptionalAttribute lightClone4Analy() {
        OptionalAttribute copy = new OptionalAttribute();
        copy.attributes.putAll(attributes);
        return copy;
    }

    public Object clone() throws CloneNotSupportedException {
        OptionalAttribute cloned = (OptionalAttribute) super.clone();
        // super.clone shares the field, so a fresh HashMap is needed; otherwise a put on the clone
        // would change the original's attributes.
        cloned.attributes = new HashMap<CellElementAttribute, Object>(attributes);
        return cloned;
    }

    public boolean equals(Object obj) {
        // Any subclass instance with an equal map counts as equal.
        return obj instanceof OptionalAttribute && attributes.equals(((OptionalAttribute) obj).attributes);
    }

    public int hashCode() {
        return attributes.hashCode();
    }
}
