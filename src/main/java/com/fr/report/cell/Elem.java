package com.fr.report.cell;

import com.fr.base.Style;

/**
 * An element of a report: a cell or a floating element.
 */
public interface Elem {

    Style getStyle();

    /**
     * Whether the role may already edit new values of this element.
     */
    boolean isDoneNewValueAuthority(String roleName);

    /**
     * Sets, for the role, the state that isDoneNewValueAuthority reports.
     */
    void changeNewValueAuthorityState(String roleName, boolean hasAuthority, Object classTest);

    /**
     * Callers must handle the declared CloneNotSupportedException.
     */
    Object clone() throws CloneNotSupportedException;
}
