package com.fr.web.core.reserve;

import com.fr.report.ExtraReportClassManager;
import com.fr.report.fun.FormatActionProvider;

/** The plug-in that answers a format (format=...) in place of the built-in export. */
public class FormatActionFactory {

    private FormatActionFactory() {
    }

    /** The plug-in registered under "FormatActionProvider:" and the format; null when none is. */
    public static FormatActionProvider getReqProcessor(String format) {
        // The format is appended as given, case unchanged; for example "pdf" is looked up as
        // "FormatActionProvider:pdf".
        return (FormatActionProvider) ExtraReportClassManager.getInstance().getSingle("FormatActionProvider:" + format);
    }
}
