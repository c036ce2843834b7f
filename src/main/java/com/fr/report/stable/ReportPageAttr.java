/*
 * Stores the row and column ranges repeated on every page, plus the frozen cell, and equals
 * compares instances field by field. Values are set by the setters or by readXML from tag
 * attributes. Every range bound starts at -1, and readXML writes -1 back for any attribute the tag
 * lacks, so reading a tag replaces values set before.
 */
package com.fr.report.stable;

import com.fr.general.ComparatorUtils;
import com.fr.page.ReportPageAttrProvider;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * What repeats on each page: the rows repeated at the top (header) and bottom (footer) of every
 * page and the columns repeated at the left (header) and right (footer); -1 for none. Also the
 * frozen cell of the web page.
 */
public class ReportPageAttr implements ReportPageAttrProvider, XMLReadable, Serializable {

    /**
     * Each range is a from/to pair kept in two separate fields. Nothing here checks that from is
     * at most to, or that both ends are set together.
     */
    private int repeatHeaderRowFrom = -1;
    private int repeatHeaderRowTo = -1;
    private int repeatFooterRowFrom = -1;
    private int repeatFooterRowTo = -1;
    private int repeatHeaderColumnFrom = -1;
    private int repeatHeaderColumnTo = -1;
    private int repeatFooterColumnFrom = -1;
    private int repeatFooterColumnTo = -1;
    /**
     * Null means no frozen cell. readXML leaves it null unless both coordinates are given and
     * non-negative.
     */
    private ColumnRow freezeColumnRow;

    public int getRepeatHeaderRowFrom() {
        return repeatHeaderRowFrom;
    }

    public void setRepeatHeaderRowFrom(int from) {
        this.repeatHeaderRowFrom = from;
    }

    public int getRepeatHeaderRowTo() {
        return repeatHeaderRowTo;
    }

    public void setRepeatHeaderRowTo(int to) {
        this.repeatHeaderRowTo = to;
    }

    public int getRepeatFooterRowFrom() {
        return repeatFooterRowFrom;
    }

    public void setRepeatFooterRowFrom(int from) {
        this.repeatFooterRowFrom = from;
    }

    public int getRepeatFooterRowTo() {
        return repeatFooterRowTo;
    }

    public void setRepeatFooterRowTo(int to) {
        this.repeatFooterRowTo = to;
    }

    public int getRepeatHeaderColumnFrom() {
        return repeatHeaderColumnFrom;
    }

    public void setRepeatHeaderColumnFrom(int from) {
        this.repeatHeaderColumnFrom = from;
    }

    public int getRepeatHeaderColumnTo() {
        return repeatHeaderColumnTo;
    }

    public void setRepeatHeaderColumnTo(int to) {
        this.repeatHeaderColumnTo = to;
    }

    public int getRepeatFooterColumnFrom() {
        return repeatFooterColumnFrom;
    }

    public void setRepeatFooterColumnFrom(int from) {
        this.repeatFooterColumnFrom = from;
    }

    public int getRepeatFooterColumnTo() {
        return repeatFooterColumnTo;
    }

    public ColumnRow getFreezeColumnRow() {
        return freezeColumnRow;
    }

    public void setFreezeColumnRow(ColumnRow freezeColumnRow) {
        this.freezeColumnRow = freezeColumnRow;
    }

    /**
     * Attributes of the ReportPageAttr tag: the repeated ranges (missing ones stay -1) and the
     * frozen cell (freezeColumn, freezeRow).
     */
    public void readXML(XMLableReader reader) {
        // Only the attribute pass is handled; child tags of ReportPageAttr are ignored.
        if (reader.isAttr()) {
            repeatHeaderRowFrom = reader.getAttrAsInt("repeatHeaderRowFrom", -1);
            repeatHeaderRowTo = reader.getAttrAsInt("repeatHeaderRowTo", -1);
            repeatFooterRowFrom = reader.getAttrAsInt("repeatFooterRowFrom", -1);
            repeatFooterRowTo = reader.getAttrAsInt("repeatFooterRowTo", -1);
            repeatHeaderColumnFrom = reader.getAttrAsInt("repeatHeaderColumnFrom", -1);
            repeatHeaderColumnTo = reader.getAttrAsInt("repeatHeaderColumnTo", -1);
            repeatFooterColumnFrom = reader.getAttrAsInt("repeatFooterColumnFrom", -1);
            repeatFooterColumnTo = reader.getAttrAsInt("repeatFooterColumnTo", -1);
            int column = reader.getAttrAsInt("freezeColumn", -1);
            int row = reader.getAttrAsInt("freezeRow", -1);
            // Example: freezeColumn="2" with no freezeRow reads the row as -1, so the frozen cell
            // becomes null rather than column 2 of row -1.
            freezeColumnRow = column < 0 || row < 0 ? null : ColumnRow.valueOf(column, row);
        }
    }

    /**
     * A field-by-field copy: the ints are independent, while freezeColumnRow refers to the same
     * ColumnRow object as the original's.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ReportPageAttr)) {
            return false;
        }
        ReportPageAttr o = (ReportPageAttr) obj;
        // All eight bounds must match exactly, and the frozen cells are compared through
        // ComparatorUtils.equals.
        return repeatHeaderRowFrom == o.repeatHeaderRowFrom && repeatHeaderRowTo == o.repeatHeaderRowTo
                && repeatFooterRowFrom == o.repeatFooterRowFrom && repeatFooterRowTo == o.repeatFooterRowTo
                && repeatHeaderColumnFrom == o.repeatHeaderColumnFrom && repeatHeaderColumnTo == o.repeatHeaderColumnTo
                && repeatFooterColumnFrom == o.repeatFooterColumnFrom && repeatFooterColumnTo == o.repeatFooterColumnTo
                && ComparatorUtils.equals(freezeColumnRow, o.freezeColumnRow);
    }

    public int hashCode() {
        // Uses only repeatHeaderRowFrom. Since equals requires that field to match, equal objects
        // still get equal hash codes, though many unequal objects share one.
        return repeatHeaderRowFrom;
    }
}
