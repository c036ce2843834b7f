package com.fr.report.fun;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/** A plugin's writer for CSV exports, in the encoding it chooses. */
public interface ExportEncodeProvider {

	OutputStreamWriter getCsvOutputStreamWriter(OutputStream out) throws UnsupportedEncodingException;
}
