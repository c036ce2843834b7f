package com.fr.report.cell.cellattr.highlight;

import com.fr.data.Condition;

/**
 * A highlight applied when its condition holds for the cell.
 */
public abstract class AbstractHighlight implements Highlight {

    private Condition condition;

    public Condition getCondition() {
        return condition;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
