/*
 * Holds a report book's Excel export settings and reads and writes them nested in a
 * ReportExportAttr element.
 */
package com.fr.io.attr;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * The export settings of a report book: {@code <ReportExportAttr><ExcelExportAttr .../></ReportExportAttr>}.
 */
public class ReportExportAttr implements XMLReadable, Cloneable, Serializable {

    private ExcelExportAttr excelExportAttr = new ExcelExportAttr();

    public ExcelExportAttr getExcelExportAttr() {
        return excelExportAttr;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && "ExcelExportAttr".equals(reader.getTagName())) {
            // A fresh object for each child element, so values from an earlier read never outlive
            // a new one.
            excelExportAttr = new ExcelExportAttr();
            reader.readXMLObject(excelExportAttr);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("ReportExportAttr");
        excelExportAttr.writeXML(writer);
        writer.end();
    }

    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same ExcelExportAttr object.
        return super.clone();
    }
}
