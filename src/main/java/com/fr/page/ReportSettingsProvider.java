package com.fr.page;

import com.fr.stable.unit.UNIT;

/** The page settings of a report. */
public interface ReportSettingsProvider {
	/** 1 prints pages left to right, then down. */
	int getPageOrder();

	UNIT getHeaderHeight();

	UNIT getFooterHeight();

	boolean isVerticalCenterOnPage();
}
