package com.fr.base.chart;

import com.fr.base.chart.chartdata.ChartData;
import com.fr.base.chart.chartdata.TopDefinitionProvider;

import java.io.Serializable;

/**
 * STAND-IN (chart renderer, not rebuilt): one chart of a chart collection and where its data
 * comes from.
 */
public class BaseChart implements Cloneable, Serializable {

    private TopDefinitionProvider filterDefinition;
    private Object dataProcessor;

    public TopDefinitionProvider getFilterDefinition() {
        return filterDefinition;
    }

    public Object getDataProcessor() {
        return dataProcessor;
    }

    public ChartData createNullChartData() {
        return new ChartData();
    }

    public BaseChartGlyph createGlyph(ChartData chartData) {
        return new BaseChartGlyph(chartData);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
