/*
 * Groups a sheet's page attributes: its settings, its page attributes, and five slots each for
 * headers and footers indexed by page type. The getters return null for a page type outside 0 to
 * 4, while the setters index the arrays directly. XML covers only the settings: they are read from
 * a ReportSettings child and written inside a ReportAttrSet tag. Page attributes, headers and
 * footers are neither written nor read here.
 */
package com.fr.report.stable;

import com.fr.general.ComparatorUtils;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportPageAttrProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The page attributes of a sheet: settings, repeated rows and columns, and headers and footers
 * by page type (0 to 4).
 */
public class ReportAttrSet implements XMLReadable, Cloneable, Serializable {

    /**
     * This is the length of both arrays, so the valid page types are 0 through 4.
     */
    private static final int PAGE_TYPES = 5;

    private ReportSettingsProvider reportSettings;
    private ReportPageAttrProvider reportPageAttr;
    private ReportHFProvider[] headers = new ReportHFProvider[PAGE_TYPES];
    private ReportHFProvider[] footers = new ReportHFProvider[PAGE_TYPES];

    public ReportSettingsProvider getReportSettings() {
        return reportSettings;
    }

    public void setReportSettings(ReportSettingsProvider reportSettings) {
        this.reportSettings = reportSettings;
    }

    public ReportPageAttrProvider getReportPageAttr() {
        return reportPageAttr;
    }

    public void setReportPageAttr(ReportPageAttrProvider reportPageAttr) {
        this.reportPageAttr = reportPageAttr;
    }

    public ReportHFProvider getHeader(int pageType) {
        // An out-of-range type such as -1 or 5 returns null instead of throwing.
        return pageType >= 0 && pageType < PAGE_TYPES ? headers[pageType] : null;
    }

    public void setHeader(int pageType, ReportHFProvider header) {
        // There is no range check, so a type outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        headers[pageType] = header;
    }

    public ReportHFProvider getFooter(int pageType) {
        return pageType >= 0 && pageType < PAGE_TYPES ? footers[pageType] : null;
    }

    public void setFooter(int pageType, ReportHFProvider footer) {
        footers[pageType] = footer;
    }

    public void readXML(XMLableReader reader) {
        // Only a ReportSettings child is handled, and it replaces the settings with a freshly read
        // instance. Any other child tag is ignored, leaving page attributes, headers and footers
        // as they were.
        if (reader.isChildNode() && "ReportSettings".equals(reader.getTagName())) {
            ReportSettings settings = new ReportSettings();
            reader.readXMLObject(settings);
            reportSettings = settings;
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("ReportAttrSet");
        // Settings of any other provider implementation are skipped, which leaves an empty
        // ReportAttrSet tag.
        if (reportSettings instanceof ReportSettings) {
            ((ReportSettings) reportSettings).writeXML(writer);
        }
        writer.end();
    }

    /**
     * The clone has its own settings and page attributes; headers and footers are shared.
     */
    public Object clone() throws CloneNotSupportedException {
        ReportAttrSet cloned = (ReportAttrSet) super.clone();
        if (reportSettings != null) {
            cloned.reportSettings = (ReportSettingsProvider) reportSettings.clone();
        }
        if (reportPageAttr != null) {
            cloned.reportPageAttr = (ReportPageAttrProvider) reportPageAttr.clone();
        }
        // Copying the arrays lets setHeader or setFooter on the clone change its own slots without
        // touching the original.
        cloned.headers = headers.clone();
        cloned.footers = footers.clone();
        return cloned;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ReportAttrSet)) {
            return false;
        }
        ReportAttrSet o = (ReportAttrSet) obj;
        // The header and footer arrays are compared slot by slot with each element's equals, so
        // the same header stored under a different page type makes the sets unequal.
        return ComparatorUtils.equals(reportSettings, o.reportSettings) && ComparatorUtils.equals(reportPageAttr, o.reportPageAttr)
                && Arrays.equals(headers, o.headers) && Arrays.equals(footers, o.footers);
    }

    public int hashCode() {
        // Only the headers are hashed; equal sets have equal header arrays, so this stays
        // consistent with equals.
        return Arrays.hashCode(headers);
    }
}
