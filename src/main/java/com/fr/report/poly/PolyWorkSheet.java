package com.fr.report.poly;

/**
 * A template sheet of blocks placed freely.
 */
public abstract class PolyWorkSheet extends AbstractPolyReport {
}
