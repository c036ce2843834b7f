/*
 * Holds four page-break flags for a cell, all false on a new object, saved as attributes of a
 * "CellPageAttr" tag. readXML and writeXML handle the same four attributes, and equals compares
 * all four flags.
 */
package com.fr.report.cell.cellattr;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * Page breaks a cell asks for: before or after its row and column.
 */
public class CellPageAttr implements XMLReadable, Cloneable, Serializable {

    private boolean pageBeforeRow;
    private boolean pageAfterRow;
    private boolean pageBeforeColumn;
    private boolean pageAfterColumn;

    public boolean isPageBeforeRow() {
        return pageBeforeRow;
    }

    public boolean isPageAfterRow() {
        return pageAfterRow;
    }

    public boolean isPageBeforeColumn() {
        return pageBeforeColumn;
    }

    public boolean isPageAfterColumn() {
        return pageAfterColumn;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // A missing attribute reads as false, which is the same as the field default.
            pageBeforeRow = reader.getAttrAsBoolean("pageBeforeRow", false);
            pageAfterRow = reader.getAttrAsBoolean("pageAfterRow", false);
            pageBeforeColumn = reader.getAttrAsBoolean("pageBeforeColumn", false);
            pageAfterColumn = reader.getAttrAsBoolean("pageAfterColumn", false);
        }
    }

    /**
     * All four flags are always written, including the ones that are false.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("CellPageAttr").attr("pageBeforeRow", pageBeforeRow).attr("pageAfterRow", pageAfterRow)
                .attr("pageBeforeColumn", pageBeforeColumn).attr("pageAfterColumn", pageAfterColumn).end();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object obj) {
        return obj instanceof CellPageAttr && ((CellPageAttr) obj).pageBeforeRow == pageBeforeRow
                && ((CellPageAttr) obj).pageAfterRow == pageAfterRow && ((CellPageAttr) obj).pageBeforeColumn == pageBeforeColumn
                && ((CellPageAttr) obj).pageAfterColumn == pageAfterColumn;
    }

    /**
     * Each flag sets its own bit, so each of the 16 combinations gets a different hash from 0 to
     * 15, matching equals exactly. For example, a break before the row and after the column gives
     * 1 + 8 = 9.
     */
    public int hashCode() {
        return (pageBeforeRow ? 1 : 0) + (pageAfterRow ? 2 : 0) + (pageBeforeColumn ? 4 : 0) + (pageAfterColumn ? 8 : 0);
    }
}
