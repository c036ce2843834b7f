package com.fr.stable.fun;

/** A template's setting of how the report fits the browser window. */
public interface ReportFitAttrProvider {
}
