/*
 * Holds a sheet's report-columns settings and maps each field to one attribute of a WorkSheetAttr
 * tag. The read defaults match the field initialisers: direction 2, indexes -1, counts 0,
 * printContent true and indexsToCopy empty. Only direction, the ranges and the copied indexes have
 * setters; count, maxCount, showBlank and printContent change only through readXML. indexsToCopy
 * is never null, because both the setter and the reader go through setIndexsToCopy.
 */
package com.fr.report.stable;

import com.fr.general.ComparatorUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * Report columns of a sheet: the range [startIndex, endIndex] of rows (direction 0) or columns
 * (direction 1; 2 is off) is laid out side by side, in count pieces or at most maxCount copies,
 * within the opposite range [oppoStartIndex, oppoEndIndex] (-1: not set); indexsToCopy lists
 * (comma-separated) the indexes repeated on every piece; showBlank fills the last piece.
 */
public class WorkSheetAttr implements XMLReadable, Cloneable, Serializable {

    private byte direction = 2;
    private int startIndex = -1;
    private int endIndex = -1;
    private int oppoStartIndex = -1;
    private int oppoEndIndex = -1;
    private int count;
    private int maxCount;
    private boolean showBlank;
    private boolean printContent = true;
    private String indexsToCopy = "";

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getOppoStartIndex() {
        return oppoStartIndex;
    }

    public void setOppoStartIndex(int oppoStartIndex) {
        this.oppoStartIndex = oppoStartIndex;
    }

    public int getOppoEndIndex() {
        return oppoEndIndex;
    }

    public void setOppoEndIndex(int oppoEndIndex) {
        this.oppoEndIndex = oppoEndIndex;
    }

    public int getCount() {
        return count;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isShowBlank() {
        return showBlank;
    }

    public String getIndexsToCopy() {
        return indexsToCopy;
    }

    public void setIndexsToCopy(String indexsToCopy) {
        // Null becomes the empty string, so writeXML and equals always see a string.
        this.indexsToCopy = indexsToCopy == null ? "" : indexsToCopy;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // The int attribute is cast to byte, so values above 127 wrap; for example, 258
            // becomes 2.
            direction = (byte) reader.getAttrAsInt("direction", 2);
            startIndex = reader.getAttrAsInt("start", -1);
            endIndex = reader.getAttrAsInt("end", -1);
            oppoStartIndex = reader.getAttrAsInt("oppoStart", -1);
            oppoEndIndex = reader.getAttrAsInt("oppoEnd", -1);
            count = reader.getAttrAsInt("count", 0);
            maxCount = reader.getAttrAsInt("maxCount", 0);
            showBlank = reader.getAttrAsBoolean("showBlank", false);
            printContent = reader.getAttrAsBoolean("printContent", true);
            // Going through the setter turns a null attribute value into the empty string.
            setIndexsToCopy(reader.getAttrAsString("indexsToCopy", ""));
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("WorkSheetAttr").attr("direction", direction).attr("start", startIndex).attr("end", endIndex)
                .attr("oppoStart", oppoStartIndex).attr("oppoEnd", oppoEndIndex).attr("count", count)
                .attr("maxCount", maxCount).attr("showBlank", showBlank).attr("printContent", printContent)
                .attr("indexsToCopy", indexsToCopy).end();
    }

    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough because every field is a primitive or a String.
        return super.clone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof WorkSheetAttr)) {
            return false;
        }
        WorkSheetAttr o = (WorkSheetAttr) obj;
        // Every field takes part in the comparison, including printContent, which has no getter.
        return direction == o.direction && startIndex == o.startIndex && endIndex == o.endIndex
                && oppoStartIndex == o.oppoStartIndex && oppoEndIndex == o.oppoEndIndex && count == o.count
                && maxCount == o.maxCount && showBlank == o.showBlank && printContent == o.printContent
                && ComparatorUtils.equals(indexsToCopy, o.indexsToCopy);
    }

    public int hashCode() {
        // Mixes only direction and startIndex; for example, direction 0 with start 3 gives 3.
        // Equal objects share both values, so this agrees with equals.
        return direction * 31 + startIndex;
    }
}
