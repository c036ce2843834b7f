package com.fr.report.cell;

import com.fr.general.FArray;

import java.util.List;

/**
 * The value of a group of cells, as formulas see it.
 */
public class CellElementValueConverter {

    private CellElementValueConverter() {
    }

    /**
     * The cells' values as an array; with singleAsValue, the value of a lone cell itself.
     */
    public static Object cv_of_ce_array(List cellElements, boolean singleAsValue) {
        // With singleAsValue, one cell gives its bare value, not a one-element array: [5] gives 5
        // rather than FArray[5]. An empty list gives an empty FArray.
        if (singleAsValue && cellElements.size() == 1) {
            return ((CellElement) cellElements.get(0)).getValue();
        }
        FArray values = new FArray();
        for (int i = 0; i < cellElements.size(); i++) {
            values.add(((CellElement) cellElements.get(i)).getValue());
        }
        return values;
    }
}
