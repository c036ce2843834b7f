package com.fr.report.fun;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * A plug-in that chooses the character set of CSV exports.
 */
public interface ExportEncodeProvider {

    /**
     * The writer's charset sets the encoding of the exported CSV.
     */
    OutputStreamWriter getCsvOutputStreamWriter(OutputStream outputStream) throws UnsupportedEncodingException;
}
