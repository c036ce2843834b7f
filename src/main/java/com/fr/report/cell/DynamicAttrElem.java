package com.fr.report.cell;

import com.fr.base.present.Present;

/**
 * A cell whose value is shown through a present.
 */
public interface DynamicAttrElem {

    Present getPresent();

    void setPresent(Present present);
}
