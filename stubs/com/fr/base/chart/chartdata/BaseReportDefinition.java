package com.fr.base.chart.chartdata;

import com.fr.script.Calculator;

/**
 * STAND-IN (chart renderer, not rebuilt): chart data taken from report cells, gathered by the
 * sheet's executor for the chart's cell.
 */
public interface BaseReportDefinition extends TopDefinitionProvider {

    Object executeData(Object executor, Object cell, Calculator calculator, Object key);
}
