/*
 * A single shared name space resolves cell references in formulas. It reads the calculator's
 * Report attribute, turns a lone ColumnRow into a one-cell range, and hands the range to
 * SimpleColumnRowNameSpace to resolve against that report.
 */
package com.fr.report.core.namespace;

import com.fr.report.core.SimpleColumnRowNameSpace;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.report.Report;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;

/**
 * Cell references read plainly off the report the calculator holds (attribute Report.class), when
 * that report is an element case.
 */
public class SimpleCellValueNameSpace extends AbstractNameSpace {

    private static final SimpleCellValueNameSpace INSTANCE = new SimpleCellValueNameSpace();

    private SimpleCellValueNameSpace() {
    }

    public static SimpleCellValueNameSpace getInstance() {
        return INSTANCE;
    }

    public Object getVariable(Object var, CalculatorProvider calculator) {
        Report report = (Report) calculator.getAttribute(Report.class);
        // A report attribute that is unset fails the instanceof test as well, so an unset
        // attribute also gives null.
        if (!(report instanceof ElementCase)) {
            return null;
        }
        // Turning a single cell into a range lets one resolve path serve both kinds of reference;
        // any other kind of variable gives null below.
        if (var instanceof ColumnRow) {
            var = ColumnRowRange.columnRow2Range((ColumnRow) var);
        }
        return var instanceof ColumnRowRange ? SimpleColumnRowNameSpace.resolveColumnRowRange((ColumnRowRange) var, (ElementCase) report) : null;
    }
}
