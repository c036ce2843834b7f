package com.fr.base.chart.chartdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (chart renderer, not rebuilt): the data of one chart, as category labels and one
 * list of values per series.
 */
public class ChartData implements Serializable {

    private final List<String> seriesNames = new ArrayList<String>();
    private final List<List<Object>> seriesValues = new ArrayList<List<Object>>();

    public int getSeriesCount() {
        return seriesNames.size();
    }

    public String getSeriesName(int index) {
        return seriesNames.get(index);
    }

    public List<Object> getSeriesValues(int index) {
        return seriesValues.get(index);
    }
}
