package com.fr.web.cache;

import com.fr.main.workbook.ResultWorkBook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The result book of a template executed with some parameters, kept under its key (the mode,
 * the template's path and the parameters) and shared by every request that asks the same.
 */
public class ReportCache {
    private static final Map<String, ReportCache> CACHES = new ConcurrentHashMap<String, ReportCache>();

    private ResultWorkBook resultWorkBook;

    /** The cache of the key, made empty when there is none yet. */
    public static ReportCache getReportCache(String key) {
        // computeIfAbsent makes one cache per key even when several requests ask at once.
        return CACHES.computeIfAbsent(key, k -> new ReportCache());
    }

    /** The result book; null until one is kept. */
    public ResultWorkBook getResultWorkBook() {
        return resultWorkBook;
    }

    public void setResultWorkBook(ResultWorkBook resultWorkBook) {
        // Replaces the book for every request that shares the key.
        this.resultWorkBook = resultWorkBook;
    }
}
