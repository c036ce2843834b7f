package com.fr.io.exporter;

import com.fr.main.workbook.ResultWorkBook;

import java.io.OutputStream;

/**
 * Writes a result book to a stream in one format.
 */
public interface AppExporter<T> {

    /**
     * Writes the whole book in this exporter's format.
     */
    void export(OutputStream out, ResultWorkBook workbook) throws Exception;

    /**
     * T is the format's version type; exporters with one version ignore it.
     */
    void setVersion(T version);
}
