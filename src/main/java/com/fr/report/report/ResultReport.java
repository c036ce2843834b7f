package com.fr.report.report;

import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.stable.xml.XMLPrintWriter;

import java.util.Iterator;

/**
 * A sheet of a result book: cut into pages on the given paper (null: the report's own paper).
 */
public interface ResultReport extends Report {

    /** The place of a sheet not executed (yet) in a result book. */
    ResultReport EMPTY = new PageRWorkSheet();

    /**
     * Builds the page set for the paper passed; null falls back to the report's own paper.
     */
    PageSetProvider generateReportPageSet(PaperSettingProvider paperSetting);

    /**
     * Ties the sheet to the result book it is part of.
     */
    void setResultWorkBook(ResultWorkBook resultWorkBook);

    /**
     * Its element cases: the sheet itself, or the blocks of a sheet of several blocks.
     */
    Iterator iteratorOfElementCase();

    /**
     * Writes the report as a result book saves it.
     */
    void writeCommonXML(XMLPrintWriter writer);
}
