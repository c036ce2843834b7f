/*
 * A read-only attribute set that several cells can hold at once: put is refused, so a cell that
 * needs a change takes a private OptionalAttribute copy and changes that.
 */
package com.fr.report.cell.cellattr.core.attribute;

/**
 * Attributes shared by several cells: never changed in place, copied first.
 */
public class SharedOptionalAttribute extends OptionalAttribute {

    /**
     * One empty instance that every cell without attributes can share.
     */
    public static final SharedOptionalAttribute EMPTY_ATTR = new SharedOptionalAttribute();

    public void put(CellElementAttribute key, Object value) {
        throw new UnsupportedOperationException("shared attributes are copied before a change");
    }

    /**
     * Always returns a plain OptionalAttribute, whose put works.
     */
    public OptionalAttribute copyToNewOptionalAttribute() {
        OptionalAttribute copy = new OptionalAttribute();
        copy.attributes.putAll(attributes);
        return copy;
    }
}
