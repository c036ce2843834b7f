package com.fr.report.cell;

/**
 * A cell that keeps its presented value beside its own value.
 */
public interface PresentValueElem {

    void setPresentValue(Object presentValue);
}
