package com.fr.base.chart.chartdata;

import com.fr.script.Calculator;

/**
 * STAND-IN (chart renderer, not rebuilt): where a chart's data comes from; turns the values
 * gathered for it into chart data.
 */
public interface TopDefinitionProvider {

    ChartData createTopChartData(Object values, Calculator calculator);
}
