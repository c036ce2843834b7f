package com.fr.report.fun;

import com.fr.main.TemplateWorkBook;
import com.fr.report.cell.DynamicAttrElem;
import com.fr.report.report.Report;

import java.io.InputStream;
import java.util.Map;

/**
 * A plug-in that turns an uploaded Excel file into a book, given the column mapping of the
 * data-entry report.
 */
public interface ExcelImportProcessor {

    /**
     * Any failure reading the stream is thrown to the caller.
     */
    TemplateWorkBook generateWorkBookByStream(InputStream inputStream, String fileName, Map<String, Object> cols2CtColMap) throws Exception;

    /**
     * The value an imported Excel value becomes in the data-entry cell.
     */
    Object processImportCellValue(DynamicAttrElem cell, Object value, Report report);
}
