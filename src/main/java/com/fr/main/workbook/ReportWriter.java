package com.fr.main.workbook;

import com.fr.report.report.Report;
import com.fr.stable.xml.XMLPrintWriter;

/** How a book writes each of its reports into its XML. */
public interface ReportWriter {

    /**
     * Called once per report, in book order, with that report's name.
     */
    void writeReport(XMLPrintWriter writer, Report report, String name);
}
