package com.fr.report.cell;

import com.fr.base.present.Present;

/**
 * A cell that keeps the format its value was presented with.
 */
public interface DynamicAttrElem {

    void setPresent(Present present);
}
