package com.fr.page;

/**
 * The pages of several reports one after another, as one page set.
 */
public interface PageSetChainProvider extends PageSetProvider {
}
