package com.fr.report.poly;

import com.fr.base.chart.BaseChartPainter;

/**
 * The result of a chart block of a sheet of blocks: the charts ready to draw.
 */
public class ResultChartBlock {

    /**
     * Fixed at construction; subclasses read it directly.
     */
    protected final BaseChartPainter chartPainter;

    public ResultChartBlock(BaseChartPainter chartPainter) {
        this.chartPainter = chartPainter;
    }
}
