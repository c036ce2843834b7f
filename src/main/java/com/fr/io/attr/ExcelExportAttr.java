package com.fr.io.attr;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * The Excel export settings of a report book: whether hidden rows and columns are exported, the
 * file's password and the sheets' protection password. XML:
 * {@code <ExcelExportAttr exportHidedRow="true" exportHidedColumn="true" password=".." protectedWord=".."/>}.
 */
public class ExcelExportAttr implements XMLReadable, Serializable {

    /**
     * Hidden rows and columns are left out unless the XML sets these.
     */
    private boolean exportHidedRow = false;
    private boolean exportHidedColumn = false;
    private String password;
    private String protectedWord;

    public boolean isExportHidedRow() {
        return exportHidedRow;
    }

    public boolean isExportHidedColumn() {
        return exportHidedColumn;
    }

    public String getPassword() {
        return password;
    }

    public String getProtectedWord() {
        return protectedWord;
    }

    public void readXML(XMLableReader reader) {
        // Values come from attributes only; a missing one resets to its default, false or null.
        if (reader.isAttr()) {
            exportHidedRow = reader.getAttrAsBoolean("exportHidedRow", false);
            exportHidedColumn = reader.getAttrAsBoolean("exportHidedColumn", false);
            password = reader.getAttrAsString("password", null);
            protectedWord = reader.getAttrAsString("protectedWord", null);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // Attribute names match those readXML reads, so written settings read back the same.
        writer.startTAG("ExcelExportAttr").attr("exportHidedRow", exportHidedRow).attr("exportHidedColumn", exportHidedColumn)
                .attr("password", password).attr("protectedWord", protectedWord).end();
    }
}
