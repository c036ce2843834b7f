/*
 * Implements a template book on top of AbstractFineBook. It adds the data-set map to the XML,
 * points each WorkSheet it holds back at itself, and executes its sheets into a result book made
 * by the actor. Reading runs from readStream through the reader into readXML, which handles the
 * data-set map itself and hands every other tag to the base class. writeXML writes that map before
 * the base content. Most template-typed methods only narrow or widen types around the base class's
 * report list.
 */
package com.fr.main.impl;

import com.fr.base.Parameter;
import com.fr.base.TableData;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.main.AbstractFineBook;
import com.fr.main.FineBook;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.fun.ReportFitAttrProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * A template book (a .cpt file): its sheets and its data sets by name, read from XML
 * (&lt;WorkBook&gt;&lt;TableDataMap&gt;&lt;TableData name="" class=""&gt;...&lt;/TableDataMap&gt;
 * &lt;Report class="" name=""&gt;...&lt;/Report&gt;&lt;StyleList&gt;...&lt;/StyleList&gt;&lt;/WorkBook&gt;).
 * Executed sheet by sheet into the result book of the actor.
 */
public class WorkBook extends AbstractFineBook implements TemplateWorkBook {
    /**
     * Fit settings, only stored and returned here; the base clone keeps the same reference in the
     * copy.
     */
    private ReportFitAttrProvider fitAttr;

    protected void setWorkBook(Report report, FineBook book) {
        // Only WorkSheet reports learn their book; other reports are held without a back
        // reference.
        if (report instanceof WorkSheet) {
            ((WorkSheet) report).setTemplateWorkBook((TemplateWorkBook) book);
        }
    }

    public void readStream(InputStream in) throws Exception {
        // Reads the stream as UTF-8 and passes this book to the reader, whose readXMLObject drives
        // readXML.
        XMLableReader reader = XMLableReader.createXMLableReader(in, "UTF-8");
        reader.readXMLObject(this);
        reader.close();
    }

    public void readXML(XMLableReader reader) {
        // Only a TableDataMap child tag is read here, and it fills this book's data sets; every
        // other tag goes to the base class.
        if (reader.isChildNode() && "TableDataMap".equals(reader.getTagName())) {
            DataCoreXmlUtils.readXMLTableDataMap(reader, this);
        } else {
            super.readXML(reader);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // The data-set map is written first, in insertion order. Each entry is tagged with its
        // name and class so the data set can be rebuilt by class on read.
        writer.startTAG("TableDataMap");
        for (Iterator it = getTableDataNameIterator(); it.hasNext(); ) {
            String name = (String) it.next();
            TableData tableData = getTableData(name);
            writer.startTAG("TableData").attr("name", name).attr("class", tableData.getClass().getName());
            tableData.writeXML(writer);
            writer.end();
        }
        writer.end();
        super.writeXML(writer);
    }

    public ResultWorkBook execute(Map parameterMap, Actor actor) {
        return execute(parameterMap, actor, -1);
    }

    /** Each sheet executed; with an index (not -1) only that sheet, the others left EMPTY. The result keeps the export settings. */
    public ResultWorkBook execute(Map parameterMap, Actor actor, int reportIndex) {
        // The result book must extend AbstractFineBook, or the casts below throw
        // ClassCastException. The export settings are passed by reference, not copied.
        ResultWorkBook result = actor.createResultBook(parameterMap);
        // The exporters read the export settings (the xls password...) from the result book.
        ((AbstractFineBook) result).setReportExportAttr(getReportExportAttr());
        for (int i = 0; i < getReportCount(); i++) {
            // Every sheet gets a place, so the result's indexes and names line up with the
            // template. With three sheets and reportIndex 1, sheets 0 and 2 become
            // ResultReport.EMPTY. An index that matches no sheet, such as 5 or -2, leaves them all
            // EMPTY.
            ResultReport report = reportIndex == -1 || reportIndex == i ? getTemplateReport(i).execute(parameterMap, actor) : ResultReport.EMPTY;
            ((AbstractFineBook) result).addReport(getReportName(i), report);
        }
        return result;
    }

    public void addReport(TemplateReport report) {
        super.addReport(report);
    }

    public void addReport(String name, TemplateReport report) {
        super.addReport(name, report);
    }

    public TemplateReport getTemplateReport(int index) {
        // An out-of-range index gives null from getReport, and the cast passes that null through.
        return (TemplateReport) getReport(index);
    }

    public int getReportIndex(TemplateReport report) {
        return super.getReportIndex(report);
    }

    public WorkSheet getTemplateElementCaseReport(int index) {
        return isElementCaseBook(index) ? (WorkSheet) getReport(index) : null;
    }

    public ReportFitAttrProvider getFitAttr() {
        return fitAttr;
    }

    public void setFitAttr(ReportFitAttrProvider fitAttr) {
        this.fitAttr = fitAttr;
    }

    public ECReport getElementCaseReport(int index) {
        return isElementCaseBook(index) ? (ECReport) getReport(index) : null;
    }

    public boolean isElementCaseBook() {
        // An empty book counts as an element-case book, because the loop finds no sheet to reject.
        for (int i = 0; i < getReportCount(); i++) {
            if (!isElementCaseBook(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean isElementCaseBook(int index) {
        // An out-of-range index gives a null report and so false.
        return getReport(index) instanceof ECReport;
    }

    public void setReport(int index, TemplateReport report) {
        // Keeps the sheet's current name; an out-of-range index fails in the base setReport.
        setReport(index, getReportName(index), report);
    }

    public void setReport(int index, String name, TemplateReport report) {
        super.setReport(index, name, report);
    }

    /** The parameters of the book's parameter settings; none without them. */
    public Parameter[] getParameters() {
        // A book without parameter settings gives a new empty array, so callers can loop over the
        // result without a null check.
        return getReportParameterAttr() == null ? new Parameter[0] : getReportParameterAttr().getParameters();
    }

    /** Each parameter takes the value the map gives its name. */
    public void apply4Parameters(Map parameterMap) {
        Parameter[] parameters = getParameters();
        for (int i = 0; i < parameters.length; i++) {
            // A name must match a map key exactly. A key mapped to null sets null, and parameters
            // missing from the map keep their values.
            if (parameterMap.containsKey(parameters[i].getName())) {
                parameters[i].setValue(parameterMap.get(parameters[i].getName()));
            }
        }
    }
}
