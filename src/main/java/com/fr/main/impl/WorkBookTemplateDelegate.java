/*
 * Wraps a report entry so it can be used as a template workbook, loading the real template from
 * the entry only when first needed and then reusing it. Almost every workbook method forwards to
 * that loaded template, so reads, edits and XML reading or writing all act on the one object the
 * entry returned. Execution adds caching: it asks the actor to build a report cache for the
 * template, entry, parameters and cache flag, then lets the actor decide whether a cached result
 * can be returned.
 */
package com.fr.main.impl;

import com.fr.base.Parameter;
import com.fr.base.TableData;
import com.fr.io.attr.ReportExportAttr;
import com.fr.main.AbstractImportJsCssProvider;
import com.fr.main.TemplateWorkBook;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.mobile.ElementCaseMobileAttr;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.fun.ReportFitAttrProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.attr.ReportWebAttr;
import com.fr.web.cache.ReportCache;
import com.fr.web.cache.ReportEntry;

import java.util.Iterator;
import java.util.Map;

public class WorkBookTemplateDelegate extends AbstractImportJsCssProvider implements TemplateWorkBook {
    /**
     * Transient, so after deserialization it starts as null and is fetched again from the entry on
     * the next call.
     */
    private transient TemplateWorkBook cachedTemplate = null;

    private ReportEntry reportEntry;
    /**
     * Passed on to the actor when the report cache is created; this class does not read it itself.
     */
    private boolean useCache = false;

    public WorkBookTemplateDelegate(ReportEntry reportEntry, boolean useCache) {
        this.reportEntry = reportEntry;
        this.useCache = useCache;
    }

    /**
     * Fetches the template from the entry only while the field is null; a null result is not
     * remembered, so the next call asks the entry again.
     */
    private TemplateWorkBook getCachedTemplate() {
        if (cachedTemplate == null) {
            cachedTemplate = reportEntry.getWorkBookTemplate();
        }

        return cachedTemplate;
    }

    /**
     * 执行
     *
     * @param parameterMap 参数
     * @return
     */
    @Override
    public ResultWorkBook execute(Map parameterMap, Actor actor) {
        // Passes -1 as the report index, meaning every sheet is executed.
        return execute(parameterMap, actor, -1);
    }

    /**
     * The same template object is handed to both actor calls, so the cache is built and looked up
     * against one instance; reportIndex and the book path are forwarded unchanged.
     */
    public ResultWorkBook execute(Map parameterMap, Actor actor, int reportIndex) {
        TemplateWorkBook book = getCachedTemplate();
        ReportCache cache = actor.createReportCache(book, reportEntry, parameterMap, useCache);

        return actor.getResultBookFromCacheIfNeed(book, reportEntry.getBookPath(), cache, parameterMap, reportIndex);
    }

    @Override
    public void addReport(TemplateReport report) {
        // Changes made through this delegate land on the template loaded from the entry, not on a
        // separate copy.
        getCachedTemplate().addReport(report);
    }

    @Override
    public void addReport(String name, TemplateReport report) {
        getCachedTemplate().addReport(name, report);
    }

    @Override
    public void clearAllTableData() {
        getCachedTemplate().clearAllTableData();
    }

    @Override
    public Parameter[] getParameters() {
        return getCachedTemplate().getParameters();
    }

    @Override
    public Report getReport(int index) {
        return getCachedTemplate().getReport(index);
    }

    @Override
    public int getReportCount() {
        return getCachedTemplate().getReportCount();
    }

    @Override
    public ECReport getElementCaseReport(int index) {
        return getCachedTemplate().getElementCaseReport(index);
    }

    @Override
    public WorkSheet getTemplateElementCaseReport(int index) {
        return getCachedTemplate().getTemplateElementCaseReport(index);
    }

    @Override
    public boolean isElementCaseBook() {
        return getCachedTemplate().isElementCaseBook();
    }

    @Override
    public boolean isElementCaseBook(int index) {
        return getCachedTemplate().isElementCaseBook(index);
    }

    @Override
    public ReportExportAttr getReportExportAttr() {
        return getCachedTemplate().getReportExportAttr();
    }

    @Override
    public ReportFitAttrProvider getFitAttr() {
        return getCachedTemplate().getFitAttr();
    }

    @Override
    public void setFitAttr(ReportFitAttrProvider attr) {
        getCachedTemplate().setFitAttr(attr);
    }

    @Override
    public int getReportIndex(TemplateReport templateReport) {
        return getCachedTemplate().getReportIndex(templateReport);
    }

    @Override
    public String getReportName(int index) {
        return getCachedTemplate().getReportName(index);
    }

    @Override
    public ReportParameterAttr getReportParameterAttr() {
        return getCachedTemplate().getReportParameterAttr();
    }

    @Override
    public ReportWebAttr getReportWebAttr() {
        return getCachedTemplate().getReportWebAttr();
    }

    @Override
    public TableData getTableData(String name) {
        return getCachedTemplate().getTableData(name);
    }

    @Override
    public Iterator getTableDataNameIterator() {
        return getCachedTemplate().getTableDataNameIterator();
    }

    @Override
    public void putTableData(String name, TableData tableData) {
        getCachedTemplate().putTableData(name, tableData);
    }

    @Override
    public void removeReport(String name) {
        getCachedTemplate().removeReport(name);
    }

    @Override
    public void removeReport(int index) {
        getCachedTemplate().removeReport(index);
    }

    @Override
    public void removeReports() {
        getCachedTemplate().removeReports();
    }

    @Override
    public void removeTableData(String name) {
        getCachedTemplate().removeTableData(name);
    }

    @Override
    public boolean renameTableData(String oldName, String newName) {
        return getCachedTemplate().renameTableData(oldName, newName);
    }

    @Override
    public void setReport(int index, TemplateReport report) {
        getCachedTemplate().setReport(index, report);
    }

    @Override
    public void setReport(int index, String name, TemplateReport report) {
        getCachedTemplate().setReport(index, name, report);
    }

    @Override
    public void setReportExportAttr(ReportExportAttr reportExportAttr) {
        getCachedTemplate().setReportExportAttr(reportExportAttr);
    }

    @Override
    public void setReportName(int index, String name) {
        getCachedTemplate().setReportName(index, name);
    }

    @Override
    public void setReportParameterAttr(ReportParameterAttr reportParameterAttr) {
        getCachedTemplate().setReportParameterAttr(reportParameterAttr);
    }

    @Override
    public void setReportWebAttr(ReportWebAttr reportWebAttr) {
        getCachedTemplate().setReportWebAttr(reportWebAttr);
    }

    /**
     * Loads the template first, so the XML is read into the object the entry supplied rather than
     * into this wrapper.
     */
    @Override
    public void readXML(XMLableReader reader) {
        getCachedTemplate().readXML(reader);
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        // Writes the loaded template's XML; this wrapper adds no content of its own.
        getCachedTemplate().writeXML(writer);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public TemplateReport getTemplateReport(int index) {
        return getCachedTemplate().getTemplateReport(index);
    }

    @Override
    public void apply4Parameters(Map parameterMap) {
        // Applies the parameters to the loaded template; later execute calls use that same
        // template object.
        getCachedTemplate().apply4Parameters(parameterMap);

    }

    /**
     * Returns the entry given to the constructor, the source of the template and of the book path
     * used during execution.
     */
    public ReportEntry getReportEntry() {
        return reportEntry;
    }

    @Override
    public ElementCaseMobileAttr getReportMobileAttr() {
        return getCachedTemplate().getReportMobileAttr();
    }
}
