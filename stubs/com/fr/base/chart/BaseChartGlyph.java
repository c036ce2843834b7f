package com.fr.base.chart;

import com.fr.base.chart.chartdata.ChartData;

import java.io.Serializable;

/**
 * STAND-IN (chart renderer, not rebuilt): one chart ready to draw, with its data.
 */
public class BaseChartGlyph implements Serializable {

    private final ChartData chartData;
    private boolean useChangeChart;
    private boolean useDragRefresh;

    public BaseChartGlyph(ChartData chartData) {
        this.chartData = chartData;
    }

    public ChartData getChartData() {
        return chartData;
    }

    public void setUseChangeChart(boolean useChangeChart) {
        this.useChangeChart = useChangeChart;
    }

    public void setUseDragRefresh(boolean useDragRefresh) {
        this.useDragRefresh = useDragRefresh;
    }
}
