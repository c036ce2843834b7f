package com.fr.report;

import com.fr.report.fun.ExportEncodeProvider;

import java.util.Collections;
import java.util.Set;

/**
 * The classes that plugins add to reports, looked up by their mark. This server loads no
 * plugins: nothing is registered, so a single lookup answers null and an array lookup an empty set.
 */
public class ExtraReportClassManager {
	private static final ExtraReportClassManager INSTANCE = new ExtraReportClassManager();

	private ExtraReportClassManager() {
	}

	public static ExtraReportClassManager getInstance() {
		return INSTANCE;
	}

	public Object getSingle(String mark) {
		return null;
	}

	public Set getArray(String mark) {
		// This is an unmodifiable empty set; callers must not add to it.
		return Collections.EMPTY_SET;
	}

	public ExportEncodeProvider getCsvExportEncodeProvider() {
		// This is always null here, so callers must handle null.
		return (ExportEncodeProvider) getSingle("ExportEncodeProvider");
	}
}
