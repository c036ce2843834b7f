/*
 * Holds a sheet's large-data options and maps them to the isPageQuery and countPerPage attributes
 * of a LayerReportAttr tag. A new instance has page query off and 30 records per page.
 */
package com.fr.report.stable;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * A large-data sheet: computed layer by layer as pages are asked for, or (page query) a fixed
 * number of records per page fetched page by page.
 */
public class LayerReportAttr implements XMLReadable, Cloneable, Serializable {

    public static final int DEFAULT_COUNT_PER_PAGE = 30;

    private boolean pageQuery;
    private int countPerPage = DEFAULT_COUNT_PER_PAGE;

    public boolean isPageQuery() {
        return pageQuery;
    }

    public int getCountPerPage() {
        return countPerPage;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            pageQuery = reader.getAttrAsBoolean("isPageQuery", false);
            // A missing attribute falls back to the same defaults a new instance has, so a tag
            // with neither attribute reads as false and 30.
            countPerPage = reader.getAttrAsInt("countPerPage", DEFAULT_COUNT_PER_PAGE);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("LayerReportAttr").attr("isPageQuery", pageQuery).attr("countPerPage", countPerPage).end();
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object obj) {
        return obj instanceof LayerReportAttr && ((LayerReportAttr) obj).pageQuery == pageQuery
                && ((LayerReportAttr) obj).countPerPage == countPerPage;
    }

    /**
     * Only countPerPage feeds the hash, so objects that are equal under equals always hash alike.
     */
    public int hashCode() {
        return countPerPage;
    }
}
