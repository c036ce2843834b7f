/*
 * Holds a cell's expansion settings and moves them to and from an "Expand" XML tag. readXML
 * replaces every field from the tag's attributes and uses the field defaults for any missing
 * attribute. writeXML leaves out the parent positions and the sort formula when they are null, and
 * readColumnRow turns a missing or negative column or row back into null, so a null parent stays
 * null after a write and a read. The two static tests decode the extendable byte, equals compares
 * every field, and hashCode uses only direction and extendable.
 */
package com.fr.report.cell.cellattr;

import com.fr.general.ComparatorUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * How a cell expands: its direction (0 top to bottom, 1 left to right, 2 none), its left and up
 * parent cells (default: found by position), whether the cells after it may be pushed (extendable),
 * and its sort order and formula.
 */
public class CellExpandAttr implements XMLReadable, Cloneable, Serializable {

    public static final byte TOP_TO_BOTTOM = 0;
    public static final byte LEFT_TO_RIGHT = 1;
    public static final byte NONE = 2;

    /**
     * The extendable codes: 0 passes both static tests below, 1 passes only verticalExtendable,
     * and 2 passes only horizontalExtendable.
     */
    public static final byte BOTH_EXTENDABLE = 0;
    public static final byte VERTICAL_EXTENDABLE = 1;
    public static final byte HORIZONTAL_EXTENDABLE = 2;

    /**
     * A new attribute does not expand, and it takes both of its parents by position.
     */
    private byte direction = NONE;
    private boolean leftParentDefault = true;
    private ColumnRow leftParentColumnRow;
    private boolean upParentDefault = true;
    private ColumnRow upParentColumnRow;
    private byte extendable = BOTH_EXTENDABLE;
    private int order;
    private String sortFormula;

    /**
     * True for BOTH_EXTENDABLE (0) and VERTICAL_EXTENDABLE (1); any other byte gives false,
     * including values outside 0 to 2.
     */
    public static boolean verticalExtendable(byte extendable) {
        return extendable == BOTH_EXTENDABLE || extendable == VERTICAL_EXTENDABLE;
    }

    public static boolean horizontalExtendable(byte extendable) {
        return extendable == BOTH_EXTENDABLE || extendable == HORIZONTAL_EXTENDABLE;
    }

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public boolean isLeftParentDefault() {
        return leftParentDefault;
    }

    public ColumnRow getLeftParentColumnRow() {
        return leftParentColumnRow;
    }

    public void setLeftParentColumnRow(ColumnRow leftParentColumnRow) {
        this.leftParentColumnRow = leftParentColumnRow;
    }

    public boolean isUpParentDefault() {
        return upParentDefault;
    }

    public ColumnRow getUpParentColumnRow() {
        return upParentColumnRow;
    }

    public void setUpParentColumnRow(ColumnRow upParentColumnRow) {
        this.upParentColumnRow = upParentColumnRow;
    }

    public byte getExtendable() {
        return extendable;
    }

    public int getOrder() {
        return order;
    }

    public String getSortFormula() {
        return sortFormula;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // The direction is stored as an int attribute and narrowed back to a byte here; a
            // missing "dir" attribute gives NONE.
            direction = (byte) reader.getAttrAsInt("dir", NONE);
            leftParentDefault = reader.getAttrAsBoolean("leftParentDefault", true);
            // A parent position is written only when it is set, so when its attributes are missing
            // it is read back as null.
            leftParentColumnRow = readColumnRow(reader, "leftC", "leftR");
            upParentDefault = reader.getAttrAsBoolean("upParentDefault", true);
            upParentColumnRow = readColumnRow(reader, "upC", "upR");
            extendable = (byte) reader.getAttrAsInt("extendable", BOTH_EXTENDABLE);
            order = reader.getAttrAsInt("order", 0);
            sortFormula = reader.getAttrAsString("sortFormula", null);
        }
    }

    /**
     * Returns null unless both attributes are present and non-negative. For example, leftC=2 with
     * no leftR gives row -1 and so null, which drops a half-written position.
     */
    private static ColumnRow readColumnRow(XMLableReader reader, String columnAttr, String rowAttr) {
        int column = reader.getAttrAsInt(columnAttr, -1);
        int row = reader.getAttrAsInt(rowAttr, -1);
        return column < 0 || row < 0 ? null : ColumnRow.valueOf(column, row);
    }

    /**
     * The optional attributes are added after startTAG and before end, so they stay on the same
     * tag as the fixed ones.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("Expand").attr("dir", direction).attr("leftParentDefault", leftParentDefault)
                .attr("upParentDefault", upParentDefault).attr("extendable", extendable).attr("order", order);
        if (leftParentColumnRow != null) {
            writer.attr("leftC", leftParentColumnRow.getColumn()).attr("leftR", leftParentColumnRow.getRow());
        }
        if (upParentColumnRow != null) {
            writer.attr("upC", upParentColumnRow.getColumn()).attr("upR", upParentColumnRow.getRow());
        }
        if (sortFormula != null) {
            writer.attr("sortFormula", sortFormula);
        }
        writer.end();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CellExpandAttr)) {
            return false;
        }
        CellExpandAttr o = (CellExpandAttr) obj;
        return direction == o.direction && leftParentDefault == o.leftParentDefault && upParentDefault == o.upParentDefault
                && extendable == o.extendable && order == o.order
                && ComparatorUtils.equals(leftParentColumnRow, o.leftParentColumnRow)
                && ComparatorUtils.equals(upParentColumnRow, o.upParentColumnRow)
                && ComparatorUtils.equals(sortFormula, o.sortFormula);
    }

    /**
     * Two objects that are equal also share direction and extendable, so this hash agrees with
     * equals. Objects that differ only in parents, order or formula get the same hash. For
     * example, direction 1 and extendable 2 give 1*31+2 = 33.
     */
    public int hashCode() {
        return direction * 31 + extendable;
    }
}
