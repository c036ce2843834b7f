package com.fr.report.web.button.write;

import com.fr.form.ui.Button;
import com.fr.stable.ColumnRow;

/**
 * The button of a data-entry cell that appends count rows to the block of its fixed cell.
 */
public class AppendRowButton extends Button {

    private final ColumnRow fixCell;
    private final int count;

    /**
     * Neither value is checked: a null cell or a zero or negative count is kept as given.
     */
    public AppendRowButton(ColumnRow fixCell, int count) {
        this.fixCell = fixCell;
        this.count = count;
    }

    public ColumnRow getFixCell() {
        return fixCell;
    }

    public int getCount() {
        return count;
    }
}
