package com.fr.report.cell;

import com.fr.base.present.Present;

/**
 * A result cell that keeps its own present, set when it was presented.
 */
public interface DynamicAttrElem {

    void setPresent(Present present);
}
