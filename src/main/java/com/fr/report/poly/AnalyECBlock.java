package com.fr.report.poly;

import com.fr.report.cell.AnalyCellCaseCreator;

/**
 * The result of an element-case block in the data analysis view: its cells are the view's cells.
 */
public class AnalyECBlock extends ResultECBlock {

    public AnalyECBlock() {
        // Uses the analysis-view cell creator in place of the page cell creator ResultECBlock uses
        // by default.
        super(AnalyCellCaseCreator.getInstance());
    }
}
