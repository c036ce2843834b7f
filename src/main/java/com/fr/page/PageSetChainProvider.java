package com.fr.page;

import com.fr.cache.list.IntList;

/**
 * The pages of several reports one after another, as one page set.
 */
public interface PageSetChainProvider extends PageSetProvider {

    /**
     * The page count of each report, in report order.
     */
    IntList getChainPageInfo();
}
