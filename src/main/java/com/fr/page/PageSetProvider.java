package com.fr.page;

/**
 * The pages of a report.
 */
public interface PageSetProvider {

    /**
     * A page set without pages.
     */
    PageSetProvider EMPTY_PAGE = new PageSetProvider() {
        public int size() {
            return 0;
        }

        public boolean isSizePredictable() {
            return true;
        }

        // Every index answers null: there are no pages.
        public ReportPageProvider getPage(int index) {
            return null;
        }

        public void release() {
        }

        public PageSetProvider traverse4Export() {
            return this;
        }

        public boolean isPageCached() {
            return true;
        }
    };

    /**
     * The number of pages; Integer.MAX_VALUE while it is not known yet.
     */
    int size();

    /**
     * When false, size() answers Integer.MAX_VALUE and PageSetChain hands every later index to
     * this set.
     */
    boolean isSizePredictable();

    ReportPageProvider getPage(int index);

    void release();

    /**
     * The page set to export from, or null when its pages are not kept.
     */
    PageSetProvider traverse4Export();

    boolean isPageCached();
}
