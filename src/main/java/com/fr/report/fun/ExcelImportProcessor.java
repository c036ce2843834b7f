package com.fr.report.fun;

import com.fr.main.TemplateWorkBook;

import java.io.InputStream;
import java.util.Map;

/**
 * A plug-in that turns an uploaded Excel file into a book, given the column mapping of the
 * data-entry report.
 */
public interface ExcelImportProcessor {

    TemplateWorkBook generateWorkBookByStream(InputStream inputStream, String fileName, Map<String, Object> cols2CtColMap) throws Exception;
}
