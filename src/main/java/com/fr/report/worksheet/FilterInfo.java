package com.fr.report.worksheet;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * The filter set on a column or row head of a sheet of the data analysis view.
 */
public class FilterInfo implements XMLReadable, XMLWriter, Cloneable {

    public void readXML(XMLableReader reader) {
    }

    public void writeXML(XMLPrintWriter writer) {
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies everything, since the filter holds no fields.
        return super.clone();
    }
}
