package com.fr.io.core;

import com.fr.page.ClippedPageProvider;
import com.fr.page.ReportPageProvider;

/**
 * Helpers of the exporters.
 */
public class ExporterUtils {

    /**
     * The piece of the element case a page shows, or null when the page has none.
     */
    public static ClippedPageProvider support(ReportPageProvider page) {
        if (page == null) {
            return null;
        }
        ClippedPageProvider[] pieces = page.getPages();
        // Only the first piece is taken; a page with none gives null.
        return pieces.length == 0 ? null : pieces[0];
    }
}
