package com.fr.report.poly;

import com.fr.base.chart.BaseChartPainter;

/**
 * The result of a chart block in the data analysis view.
 */
public class AnalyChartBlock extends ResultChartBlock {

    /**
     * Passes the painter to ResultChartBlock.
     */
    public AnalyChartBlock(BaseChartPainter chartPainter) {
        super(chartPainter);
    }
}
