package com.fr.report.web.button.write;

import com.fr.form.ui.Button;
import com.fr.stable.ColumnRow;

/**
 * The button of a data-entry cell that deletes the row of its fixed cell.
 */
public class DeleteRowButton extends Button {

    private final ColumnRow fixCell;

    /**
     * The fixed cell is stored without a check, so it may be null.
     */
    public DeleteRowButton(ColumnRow fixCell) {
        this.fixCell = fixCell;
    }

    public ColumnRow getFixCell() {
        return fixCell;
    }
}
