package com.fr.base.chart.chartdata;

import com.fr.script.Calculator;

/**
 * STAND-IN (chart renderer, not rebuilt): chart data taken from a data set.
 */
public interface BaseTableDefinition extends TopDefinitionProvider {

    ChartData calcu4ChartData(Calculator calculator, Object dataProcessor);
}
