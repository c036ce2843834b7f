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

/**
 * Lazy facade over the template held by a ReportEntry: every TemplateWorkBook call is forwarded to
 * that template, which is fetched once on first use and then reused, so edits made through this
 * delegate change the entry's template object.
 */
public class WorkBookTemplateDelegate extends AbstractImportJsCssProvider implements TemplateWorkBook {
    /**
     * Transient, so a serialized delegate comes back with null here and refetches the template
     * from reportEntry on its next call.
     */
    private transient TemplateWorkBook _cacheWorkBookTemplate = null;

    private ReportEntry reportEntry;
    private boolean useCache = false;

    public WorkBookTemplateDelegate(ReportEntry reportEntry, boolean useCache) {
        this.reportEntry = reportEntry;
        this.useCache = useCache;
    }

    /**
     * Fetches on first call only; if getWorkBookTemplate returns null, the field stays null and
     * the fetch is retried on every call, and the forwarding methods then fail with a
     * NullPointerException.
     */
    private TemplateWorkBook __GetCacheWorkBookTemplate() {
        if (_cacheWorkBookTemplate == null) {
            _cacheWorkBookTemplate = reportEntry.getWorkBookTemplate();
        }

        return _cacheWorkBookTemplate;
    }

    /**
     * 执行
     *
     * @param parameterMap 参数
     * @return
     */
    @Override
    public ResultWorkBook execute(Map parameterMap, Actor actor) {
        // Passes -1 as the session id, meaning the call is not tied to a session.
        return execute(parameterMap, actor, -1);
    }

    /**
     * The actor builds the cache key from the template, entry, parameters and useCache flag, and
     * then either reuses a cached result or executes the template.
     */
    public ResultWorkBook execute(Map parameterMap, Actor actor, int sessionIDInfor) {
        TemplateWorkBook book = __GetCacheWorkBookTemplate();
        // actor must not be null; useCache is handed through unchanged, so this class never
        // decides on caching itself.
        ReportCache cache = actor.createReportCache(book, reportEntry, parameterMap, useCache);

        return actor.getResultBookFromCacheIfNeed(book, reportEntry.getBookPath(), cache, parameterMap, sessionIDInfor);
    }

    @Override
    public void addReport(TemplateReport report) {
        __GetCacheWorkBookTemplate().addReport(report);
    }

    @Override
    public void addReport(String name, TemplateReport report) {
        __GetCacheWorkBookTemplate().addReport(name, report);
    }

    @Override
    public void clearAllTableData() {
        __GetCacheWorkBookTemplate().clearAllTableData();
    }

    @Override
    public Parameter[] getParameters() {
        return __GetCacheWorkBookTemplate().getParameters();
    }

    @Override
    public Report getReport(int index) {
        return __GetCacheWorkBookTemplate().getReport(index);
    }

    @Override
    public int getReportCount() {
        return __GetCacheWorkBookTemplate().getReportCount();
    }

    @Override
    public ECReport getElementCaseReport(int index) {
        return __GetCacheWorkBookTemplate().getElementCaseReport(index);
    }

    @Override
    public WorkSheet getTemplateElementCaseReport(int index) {
        return __GetCacheWorkBookTemplate().getTemplateElementCaseReport(index);
    }

    @Override
    public boolean isElementCaseBook() {
        return __GetCacheWorkBookTemplate().isElementCaseBook();
    }

    @Override
    public boolean isElementCaseBook(int index) {
        return __GetCacheWorkBookTemplate().isElementCaseBook(index);
    }

    @Override
    public ReportExportAttr getReportExportAttr() {
        return __GetCacheWorkBookTemplate().getReportExportAttr();
    }

    @Override
    public ReportFitAttrProvider getFitAttr() {
        return __GetCacheWorkBookTemplate().getFitAttr();
    }

    @Override
    public void setFitAttr(ReportFitAttrProvider attr) {
        __GetCacheWorkBookTemplate().setFitAttr(attr);
    }

    @Override
    public int getReportIndex(TemplateReport templateReport) {
        return __GetCacheWorkBookTemplate().getReportIndex(templateReport);
    }

    @Override
    public String getReportName(int index) {
        return __GetCacheWorkBookTemplate().getReportName(index);
    }

    @Override
    public ReportParameterAttr getReportParameterAttr() {
        return __GetCacheWorkBookTemplate().getReportParameterAttr();
    }

    @Override
    public ReportWebAttr getReportWebAttr() {
        return __GetCacheWorkBookTemplate().getReportWebAttr();
    }

    @Override
    public TableData getTableData(String s) {
        return __GetCacheWorkBookTemplate().getTableData(s);
    }

    @Override
    public Iterator getTableDataNameIterator() {
        return __GetCacheWorkBookTemplate().getTableDataNameIterator();
    }

    @Override
    public void putTableData(String name, TableData td) {
        __GetCacheWorkBookTemplate().putTableData(name, td);
    }

    @Override
    public void removeReport(String name) {
        __GetCacheWorkBookTemplate().removeReport(name);
    }

    @Override
    public void removeReport(int index) {
        __GetCacheWorkBookTemplate().removeReport(index);
    }

    @Override
    public void removeReports() {
        __GetCacheWorkBookTemplate().removeReports();
    }

    @Override
    public void removeTableData(String tdName) {
        __GetCacheWorkBookTemplate().removeTableData(tdName);
    }

    @Override
    public boolean renameTableData(String oldName, String newName) {
        return __GetCacheWorkBookTemplate().renameTableData(oldName, newName);
    }

    @Override
    public void setReport(int index, TemplateReport report) {
        __GetCacheWorkBookTemplate().setReport(index, report);
    }

    @Override
    public void setReport(int index, String name, TemplateReport report) {
        __GetCacheWorkBookTemplate().setReport(index, name, report);
    }

    @Override
    public void setReportExportAttr(ReportExportAttr att) {
        __GetCacheWorkBookTemplate().setReportExportAttr(att);
    }

    @Override
    public void setReportName(int index, String name) {
        __GetCacheWorkBookTemplate().setReportName(index, name);
    }

    @Override
    public void setReportParameterAttr(ReportParameterAttr att) {
        __GetCacheWorkBookTemplate().setReportParameterAttr(att);
    }

    @Override
    public void setReportWebAttr(ReportWebAttr att) {
        __GetCacheWorkBookTemplate().setReportWebAttr(att);
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Reading XML fills the cached template, fetching it first if needed, so the parsed
        // content replaces the entry's template state.
        __GetCacheWorkBookTemplate().readXML(reader);
    }

    @Override
    public void writeXML(XMLPrintWriter writer) {
        __GetCacheWorkBookTemplate().writeXML(writer);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow clone: the copy shares reportEntry and, if already fetched, the same cached
        // template instance.
        return super.clone();
    }

    @Override
    public TemplateReport getTemplateReport(int index) {
        return __GetCacheWorkBookTemplate().getTemplateReport(index);
    }

    @Override
    public void apply4Parameters(Map parameterMap) {
        __GetCacheWorkBookTemplate().apply4Parameters(parameterMap);

    }

    /**
     * Exposes the entry so callers can reach its path and template without going through the
     * delegate.
     */
    public ReportEntry getReportEntry() {
        return reportEntry;
    }

    @Override
    public ElementCaseMobileAttr getReportMobileAttr() {
        return __GetCacheWorkBookTemplate().getReportMobileAttr();
    }
}
