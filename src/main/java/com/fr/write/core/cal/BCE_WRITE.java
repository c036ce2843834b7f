package com.fr.write.core.cal;

import com.fr.report.cell.AbstractWriteCellElement;
import com.fr.report.core.layer.BoxRelationNode;

/**
 * A cell of a data-entry sheet made by the expansion.
 */
public class BCE_WRITE extends AbstractWriteCellElement {

    public BCE_WRITE(int[] rows, Object value, BoxRelationNode beFrom) {
        super(rows, value, beFrom);
    }

    /**
     * Whether the cell was added by appending a row.
     */
    public boolean isNewInsert() {
        // Cells made by the expansion are never appended ones; BCE_Insert answers true.
        return false;
    }
}
