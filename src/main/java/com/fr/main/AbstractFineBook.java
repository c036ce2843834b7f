/*
 * Keeps a book's reports in two parallel lists, reports and names, where index i in one pairs with
 * index i in the other, and keeps its data sets in an insertion-ordered map. Every method here
 * that adds or replaces a report goes through setWorkBook, so the subclass can point the report
 * back at its book; clone does the same for each copied report. readXML dispatches on whether the
 * reader is at attributes or at a named tag. writeXML emits the export and mobile settings, then
 * the reports, then the style list, and lets a ReportWriter shape each report's tag.
 */
package com.fr.main;

import com.fr.base.TableData;
import com.fr.io.attr.ReportExportAttr;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.main.workbook.ReportWriter;
import com.fr.report.mobile.ElementCaseMobileAttr;
import com.fr.report.report.Report;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLVersion;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.xml.SynchronizedStyleList;
import com.fr.web.attr.ReportWebAttr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A book: its reports in order with their names, its data sets by name and its web, parameter and
 * export and mobile settings. Written as XML its "ReportExportAttr" and "ElementCaseMobileAttr", one
 * "Report" element per report (class and name), then the "StyleList" of the styles its floating
 * elements refer to by index; read back the same way. Its "ReportWebAttr" element (title, imports,
 * toolbars) is read, not written.
 */
public abstract class AbstractFineBook implements FineBook, XMLReadable, Cloneable {

    /**
     * The version of the XML last read, taken from the attributes handed to readXML; CURRENT until
     * then.
     */
    protected XMLVersion xmlVersion = XMLVersion.CURRENT;
    /**
     * Parallel to names: the methods that add, set or remove a report change both lists at the
     * same index, except setReportName, which changes only names.
     */
    private ArrayList<Report> reports = new ArrayList<Report>();
    private ArrayList<String> names = new ArrayList<String>();
    /**
     * Insertion-ordered, so getTableDataNameIterator, and any XML built from it, keep the order
     * the data sets were put in; renameTableData rebuilds the map to keep that order.
     */
    private LinkedHashMap<String, TableData> tableDatas = new LinkedHashMap<String, TableData>();
    private ReportWebAttr reportWebAttr;
    private ReportParameterAttr reportParameterAttr;
    private ReportExportAttr reportExportAttr;
    private ElementCaseMobileAttr reportMobileAttr;

    /** Lets the report know the book it belongs to. */
    protected abstract void setWorkBook(Report report, FineBook book);

    public abstract void readStream(InputStream in) throws Exception;

    public void addReport(Report report) {
        // The default name counts from one: a book holding two reports names the third "sheet3".
        // Names are not checked against existing ones, so after "sheet1" is removed from a
        // two-report book, the next default name is "sheet2" again.
        addReport("sheet" + (reports.size() + 1), report);
    }

    public void addReport(String name, Report report) {
        reports.add(report);
        names.add(name);
        setWorkBook(report, this);
    }

    /**
     * The index must already exist, or ArrayList.set throws IndexOutOfBoundsException, so this
     * replaces a report and never appends one.
     */
    public void setReport(int index, String name, Report report) {
        reports.set(index, report);
        names.set(index, name);
        setWorkBook(report, this);
    }

    public void setReportName(int index, String name) {
        names.set(index, name);
    }

    public void removeReport(int index) {
        // Removing at the same index in both lists shifts the later reports and their names down
        // together, so the pairing holds.
        reports.remove(index);
        names.remove(index);
    }

    public void removeReport(String name) {
        // When names repeat, only the first report with the name is removed; an unknown name
        // changes nothing.
        int index = names.indexOf(name);
        if (index != -1) {
            removeReport(index);
        }
    }

    public void removeReports() {
        reports.clear();
        names.clear();
    }

    public int getReportCount() {
        return reports.size();
    }

    public Report getReport(int index) {
        // Any out-of-range index, negative ones included, gives null instead of throwing, unlike
        // setReport and removeReport.
        return index < 0 || index >= reports.size() ? null : reports.get(index);
    }

    public String getReportName(int index) {
        return index < 0 || index >= names.size() ? null : names.get(index);
    }

    public int getReportIndex(Report report) {
        // Matches by equals and gives -1 when the report is not in the book.
        return reports.indexOf(report);
    }

    public ReportWebAttr getReportWebAttr() {
        return reportWebAttr;
    }

    public void setReportWebAttr(ReportWebAttr reportWebAttr) {
        this.reportWebAttr = reportWebAttr;
    }

    public ReportParameterAttr getReportParameterAttr() {
        return reportParameterAttr;
    }

    public void setReportParameterAttr(ReportParameterAttr reportParameterAttr) {
        this.reportParameterAttr = reportParameterAttr;
    }

    public ReportExportAttr getReportExportAttr() {
        return reportExportAttr;
    }

    public void setReportExportAttr(ReportExportAttr reportExportAttr) {
        this.reportExportAttr = reportExportAttr;
    }

    /** How the book fits a mobile screen; null: it is shown as it is. */
    public ElementCaseMobileAttr getReportMobileAttr() {
        return reportMobileAttr;
    }

    public TableData getTableData(String name) {
        return tableDatas.get(name);
    }

    public Iterator getTableDataNameIterator() {
        return tableDatas.keySet().iterator();
    }

    public void putTableData(String name, TableData tableData) {
        tableDatas.put(name, tableData);
    }

    public void removeTableData(String name) {
        tableDatas.remove(name);
    }

    public boolean renameTableData(String oldName, String newName) {
        // Fails without changing anything when the old name is missing or the new name is taken;
        // this also rejects renaming a name to itself.
        if (!tableDatas.containsKey(oldName) || tableDatas.containsKey(newName)) {
            return false;
        }
        // The map is rebuilt rather than removing and re-putting the entry, because putting a new
        // key into a LinkedHashMap appends it: renaming b to x in a, b, c gives a, x, c, not a, c,
        // x.
        LinkedHashMap<String, TableData> renamed = new LinkedHashMap<String, TableData>();
        for (Map.Entry<String, TableData> e : tableDatas.entrySet()) {
            renamed.put(oldName.equals(e.getKey()) ? newName : e.getKey(), e.getValue());
        }
        tableDatas = renamed;
        return true;
    }

    public void clearAllTableData() {
        tableDatas.clear();
    }

    /** The book's XML content inside the tag of its kind. */
    public void mainContentWriteXML(XMLPrintWriter writer) {
        // Goes through the object's own class, so a subclass override of writeXML, such as one
        // that writes its data-set map first, is what runs.
        writeXML(writer);
    }

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // At the attribute stage only the XML version is taken; other attributes are not read
            // here.
            xmlVersion = reader.getXMLVersion();
        } else if ("Report".equals(reader.getTagName())) {
            try {
                // The report class comes from the tag's class attribute and is loaded with this
                // class's loader. It must be a Report, or asSubclass throws ClassCastException,
                // and it must have a no-argument constructor.
                Report report = Class.forName(reader.getAttrAsString("class", null), false, AbstractFineBook.class.getClassLoader()).asSubclass(Report.class).getDeclaredConstructor().newInstance();
                // Added first, so that what a sheet holds for its book (its export settings) reaches the book.
                addReport(reader.getAttrAsString("name", null), report);
                if (report instanceof XMLReadable) {
                    reader.readXMLObject((XMLReadable) report);
                }
            } catch (ReflectiveOperationException e) {
                // Readers of readXML get reflection failures, such as a missing class, no usable
                // constructor or a constructor that throws, as an unchecked exception, because
                // readXML declares no checked ones.
                throw new IllegalStateException(e);
            }
        } else if ("ReportExportAttr".equals(reader.getTagName())) {
            // Each of these tags replaces the previous settings object with a fresh one, so a
            // repeated tag keeps only its last occurrence.
            reportExportAttr = new ReportExportAttr();
            reader.readXMLObject(reportExportAttr);
        } else if ("ElementCaseMobileAttr".equals(reader.getTagName())) {
            reportMobileAttr = new ElementCaseMobileAttr();
            reader.readXMLObject(reportMobileAttr);
        } else if ("ReportWebAttr".equals(reader.getTagName())) {
            reportWebAttr = new ReportWebAttr();
            reader.readXMLObject(reportWebAttr);
        } else if ("StyleList".equals(reader.getTagName())) {
            // The styles go into the shared synchronized style list, not into a field of this
            // book.
            SynchronizedStyleList.getSynchronizedStyleList().deXmlizeStyleList(reader);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writeXML(writer, new ReportWriter() {
            public void writeReport(XMLPrintWriter writer, Report report, String name) {
                // The class and name attributes are the two that readXML needs to recreate the
                // report and add it under the same name.
                writer.startTAG("Report").attr("class", report.getClass().getName()).attr("name", name);
                if (report instanceof XMLWriter) {
                    ((XMLWriter) report).writeXML(writer);
                }
                writer.end();
            }
        });
    }

    /** The export and mobile settings, each report written by the writer given, then the style list. */
    public void writeXML(XMLPrintWriter writer, ReportWriter reportWriter) {
        // Null settings are skipped, so a book without them writes no tag and reads back with the
        // field still null.
        if (reportExportAttr != null) {
            reportExportAttr.writeXML(writer);
        }
        if (reportMobileAttr != null) {
            reportMobileAttr.writeXML(writer);
        }
        // Reports are written in list order with the name at the same index, so reading them back
        // through addReport rebuilds the same order and pairing.
        for (int i = 0; i < reports.size(); i++) {
            reportWriter.writeReport(writer, reports.get(i), names.get(i));
        }
        SynchronizedStyleList.getSynchronizedStyleList().xmlizeStyleList(writer);
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly. The lists and map are replaced below so that edits
        // to the copy don't reach this book, while the web, parameter, export and mobile settings
        // stay shared references.
        AbstractFineBook book = (AbstractFineBook) super.clone();
        book.reports = new ArrayList<Report>();
        book.names = new ArrayList<String>(names);
        for (Report report : reports) {
            // Each report is cloned and pointed at the new book, so the copies don't still answer
            // to this one.
            Report copy = (Report) report.clone();
            book.reports.add(copy);
            setWorkBook(copy, book);
        }
        // The new map has the same entries in the same order. Its keys and order belong to the
        // copy, but each TableData object is shared with this book.
        book.tableDatas = new LinkedHashMap<String, TableData>(tableDatas);
        return book;
    }
}
