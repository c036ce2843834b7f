/*
 * Declares what a template book offers: managing sheets by index and name through template-typed
 * overloads, checking which sheets are element-case reports, reading and applying parameters,
 * holding fit, web, parameter and export settings, and executing into a ResultWorkBook.
 */
package com.fr.main;

import com.fr.base.Parameter;
import com.fr.io.attr.ReportExportAttr;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.report.ECReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.fun.ReportFitAttrProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.web.attr.ReportWebAttr;

import java.util.Map;

/**
 * A template book: its named sheets, data sets, parameters and settings; executed into a result
 * book.
 */
public interface TemplateWorkBook extends FineBook, XMLReadable, Cloneable {

    /**
     * Executes the book with the given parameter values; in WorkBook the actor creates the result
     * book.
     */
    ResultWorkBook execute(Map parameterMap, Actor actor);

    /**
     * In WorkBook, a reportIndex of -1 executes every sheet; any other value executes only the
     * sheet at that index.
     */
    ResultWorkBook execute(Map parameterMap, Actor actor, int reportIndex);

    void addReport(TemplateReport report);

    void addReport(String name, TemplateReport report);

    TemplateReport getTemplateReport(int index);

    int getReportIndex(TemplateReport report);

    ECReport getElementCaseReport(int index);

    WorkSheet getTemplateElementCaseReport(int index);

    ReportFitAttrProvider getFitAttr();

    void setFitAttr(ReportFitAttrProvider attr);

    /**
     * In WorkBook, true only when the index overload is true for every sheet.
     */
    boolean isElementCaseBook();

    boolean isElementCaseBook(int index);

    void setReport(int index, TemplateReport report);

    void setReport(int index, String name, TemplateReport report);

    void setReportName(int index, String name);

    void removeReport(String name);

    void removeReport(int index);

    void removeReports();

    Parameter[] getParameters();

    void apply4Parameters(Map parameterMap);

    void setReportWebAttr(ReportWebAttr reportWebAttr);

    void setReportParameterAttr(ReportParameterAttr reportParameterAttr);

    void setReportExportAttr(ReportExportAttr reportExportAttr);

    void writeXML(XMLPrintWriter writer);

    Object clone() throws CloneNotSupportedException;
}
