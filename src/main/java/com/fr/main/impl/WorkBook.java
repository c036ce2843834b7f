package com.fr.main.impl;

import com.fr.base.Parameter;
import com.fr.main.AbstractFineBook;
import com.fr.main.FineBook;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.AbstractResWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;
import com.fr.stable.xml.XMLableReader;

import java.io.InputStream;
import java.util.Map;

/**
 * A template book: its sheets (WorkSheets) by name, executed one by one into the actor's result
 * book.
 */
public class WorkBook extends AbstractFineBook implements TemplateWorkBook {

    protected void setWorkBook(Report report, FineBook book) {
        report.setBook(book);
    }

    public void readStream(InputStream in) throws Exception {
        XMLableReader reader = XMLableReader.createXMLableReader(in, "UTF-8");
        reader.readXMLObject(this);
        reader.close();
    }

    public ResultWorkBook execute(Map parameterMap, Actor actor) {
        return execute(parameterMap, actor, -1);
    }

    /** Every sheet, or only the one at reportIndex when it is not negative. */
    public ResultWorkBook execute(Map parameterMap, Actor actor, int reportIndex) {
        AbstractResWorkBook result = (AbstractResWorkBook) actor.createResultBook(parameterMap);
        for (int i = 0; i < getReportCount(); i++) {
            if (reportIndex < 0 || reportIndex == i) {
                result.addReport(getReportName(i), getTemplateReport(i).execute(parameterMap, actor));
            }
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
        return (TemplateReport) getReport(index);
    }

    public int getReportIndex(TemplateReport report) {
        return super.getReportIndex(report);
    }

    public ECReport getElementCaseReport(int index) {
        Report report = getReport(index);
        return report instanceof ECReport ? (ECReport) report : null;
    }

    public boolean isElementCaseBook() {
        for (int i = 0; i < getReportCount(); i++) {
            if (!isElementCaseBook(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean isElementCaseBook(int index) {
        return getReport(index) instanceof ECReport;
    }

    public void setReport(int index, TemplateReport report) {
        setReport(index, getReportName(index), report);
    }

    public void setReport(int index, String name, TemplateReport report) {
        super.setReport(index, name, report);
    }

    public void setReportName(int index, String name) {
        setReport(index, name, getReport(index));
    }

    public void removeReport(String name) {
        for (int i = 0; i < getReportCount(); i++) {
            if (name.equals(getReportName(i))) {
                removeReport(i);
                return;
            }
        }
    }

    public void removeReports() {
        while (getReportCount() > 0) {
            removeReport(0);
        }
    }

    public Parameter[] getParameters() {
        return getReportParameterAttr() == null ? new Parameter[0] : getReportParameterAttr().getParameters();
    }

    /** Each parameter of the book takes the value given under its name. */
    public void apply4Parameters(Map parameterMap) {
        Parameter[] parameters = getParameters();
        for (int i = 0; i < parameters.length; i++) {
            if (parameterMap.containsKey(parameters[i].getName())) {
                parameters[i].setValue(parameterMap.get(parameters[i].getName()));
            }
        }
    }
}
