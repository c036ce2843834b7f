package com.fr.page;

import com.fr.cache.list.IntList;

/**
 * The pages of several reports one after another. With cumulatePageNumber the pages are numbered
 * through the whole chain (page n of all pages); otherwise each report keeps its own numbers.
 */
public class PageSetChain implements PageSetChainProvider {

    private PageSetProvider[] pageSets;
    private boolean cumulatePageNumber;

    public PageSetChain(PageSetProvider[] pageSets, boolean cumulatePageNumber) {
        this.pageSets = pageSets;
        this.cumulatePageNumber = cumulatePageNumber;
    }

    /**
     * The sum of the reports' page counts; Integer.MAX_VALUE while one of them is not known.
     */
    public int size() {
        // An unknown count returns at once rather than adding Integer.MAX_VALUE into the sum.
        int size = 0;
        for (int i = 0; i < pageSets.length; i++) {
            if (!pageSets[i].isSizePredictable()) {
                return Integer.MAX_VALUE;
            }
            size += pageSets[i].size();
        }
        return size;
    }

    public boolean isSizePredictable() {
        for (int i = 0; i < pageSets.length; i++) {
            if (!pageSets[i].isSizePredictable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The page at the index through the chain; a report whose page count is not known yet answers
     * for every index that reaches it.
     */
    public ReportPageProvider getPage(int index) {
        if (index < 0) {
            return null;
        }
        int rest = index;
        for (int i = 0; i < pageSets.length; i++) {
            // A set with an unknown count takes every remaining index, so the sets after it are
            // never reached.
            if (!pageSets[i].isSizePredictable() || rest < pageSets[i].size()) {
                ReportPageProvider page = pageSets[i].getPage(rest);
                if (page != null && cumulatePageNumber) {
                    // The chain's numbering replaces the set's own; the total is Integer.MAX_VALUE
                    // while any count is unknown.
                    page.setCurrentPageNumber(index + 1);
                    page.setTotalPages(size());
                }
                return page;
            }
            // With sizes 3 and 5, index 4 leaves rest 1, the second set's page 1 counting from 0.
            rest -= pageSets[i].size();
        }
        return null;
    }

    public IntList getChainPageInfo() {
        IntList info = new IntList(pageSets.length);
        for (int i = 0; i < pageSets.length; i++) {
            info.add(pageSets[i].size());
        }
        return info;
    }

    public void release() {
        for (int i = 0; i < pageSets.length; i++) {
            pageSets[i].release();
        }
    }

    public PageSetProvider traverse4Export() {
        // Export goes through the chain only when every set keeps its pages.
        return isPageCached() ? this : null;
    }

    public boolean isPageCached() {
        for (int i = 0; i < pageSets.length; i++) {
            if (!pageSets[i].isPageCached()) {
                return false;
            }
        }
        return true;
    }
}
