package com.fr.report.cell;

/**
 * A result cell that keeps the shown value beside its value.
 */
public interface PresentValueElem {

    void setPresentValue(Object presentValue);
}
