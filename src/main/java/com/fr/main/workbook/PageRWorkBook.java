/*
 * A result workbook for paged output that ignores null reports, reads reports back as PageReport
 * and writes its content through the common writer under the RWorkBook tag.
 */
package com.fr.main.workbook;

import com.fr.report.report.PageReport;
import com.fr.report.report.Report;
import com.fr.stable.xml.XMLPrintWriter;

import java.util.Map;

/**
 * 分页结果工作簿
 */
public class PageRWorkBook extends AbstractResWorkBook implements
        PageWorkBook {

    public final static String XML_TAG = "RWorkBook";

    public PageRWorkBook() {
        // Starts with no execution parameters; a later readXML can fill them from KV entries.
        super(null);
    }

    public PageRWorkBook(Map parameterMap) {
        super(parameterMap);
    }

    public PageRWorkBook(PageReport report) {
        // Adds the one report at once and keeps no execution parameters.
        super(report, null);
    }


    /**
     * 添加report
     *
     * @param report report
     */
    @Override
    public void addReport(String reportName, Report report) {
        if (report == null) {
            return;
        }

        super.addReport(reportName, report);
    }

    /**
     * 取得ReportResult对象
     *
     * @param index 位置
     * @return report
     */
    public PageReport getPageReport(int index) {
        // Casts without checking, so a report that is not a PageReport fails with
        // ClassCastException.
        return (PageReport) super.getReport(index);
    }

    public String openTag() {
        return XML_TAG;
    }

    @Override
    public void mainContentWriteXML(XMLPrintWriter writer) {
        // Each report is written in its common form, tagged with the PageRWorkSheet class,
        // followed by the execution parameters.
        this.writeCommonXML(writer);
    }

}
