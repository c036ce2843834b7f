package com.fr.web.output;

import com.fr.base.chart.BaseChartPainter;
import com.fr.page.ClippedPageProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.stable.core.NodeVisitor;

import java.awt.Dimension;

/**
 * Turns one report page into an output of type T (an HTML tag, a JSON object). A clipped page
 * hands itself back to clippedPageOutput, or to chartOutput when it shows a chart.
 */
public abstract class AbstractOutlet<T> {

    /** Writes the page into the given output; the output as it stands by default. */
    public T out(T o) throws Exception {
        // The page goes out unchanged unless a subclass writes into it.
        return o;
    }

    /** The page header; none by default. */
    public T headerOutput(ReportSettingsProvider reportSettings, int marginTop, int marginLeft, int marginRight, int pageWidth) throws Exception {
        // Null means no header, so callers have to allow for it.
        return null;
    }

    /** The page footer; none by default. */
    public T footerOutput(ReportSettingsProvider reportSettings, int marginLeft, int marginBottom, int marginRight, int pageWidth, int pageHeight) throws Exception {
        return null;
    }

    /**
     * Called for a clipped page without a chart, with idList and visitor passed through as given.
     */
    public abstract T clippedPageOutput(ClippedPageProvider clippedPage, T o, String idList, NodeVisitor visitor) throws Exception;

    /**
     * The painter draws the chart into the area of the given size.
     */
    public abstract T chartOutput(ClippedPageProvider clippedPage, T o, BaseChartPainter painter, Dimension size, NodeVisitor visitor) throws Exception;
}
