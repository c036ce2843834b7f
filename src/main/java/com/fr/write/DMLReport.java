package com.fr.write;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.ColumnRowRange;

/**
 * A filled-in report as its submit sees it: it runs a write action once per row of result cells
 * and gives the value of a template cell at a result cell.
 */
public interface DMLReport {

    /**
     * Runs the action once per result cell of the longest of the columns (relative to the
     * reference cell); returns how many there were.
     */
    int setCurrentColumnRow(ColumnRow[] columnRowArray, ColumnRow referenceColumnRow, Calculator calculator,
                            DBWriteAction dbat, int currentIndex) throws Exception;

    /**
     * The value of the template range where the result cell cr stands.
     */
    Object resolveColumnRowRange(ColumnRowRange crr, ColumnRow cr);
}
