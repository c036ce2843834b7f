package com.fr.write;

/**
 * The exporter of the offline data-entry package, by the name the write side knows it.
 */
public interface WriteHTMLExporterProvider {
}
