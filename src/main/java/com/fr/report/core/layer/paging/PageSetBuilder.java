package com.fr.report.core.layer.paging;

import com.fr.page.PageSetProvider;

/**
 * Builds the page sets of large-data reports.
 */
public class PageSetBuilder {

    /**
     * A page set walked once from its first page to its last.
     */
    public interface TraversablePageSet extends PageSetProvider {

        /**
         * The pages to walk: the printed pages when isPage, else the data rows in pieces.
         */
        PageSetProvider traversePages(boolean isPage);
    }
}
