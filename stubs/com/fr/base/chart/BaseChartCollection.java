package com.fr.base.chart;

import com.fr.script.Calculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (chart renderer, not rebuilt): the charts placed in a cell or floating element, by
 * name; it makes the painter that draws them.
 */
public class BaseChartCollection implements Cloneable, Serializable {

    private List<String> names = new ArrayList<String>();
    private List<BaseChart> charts = new ArrayList<BaseChart>();
    private boolean needRefreshButton;
    private String id;
    private int sheetIndex;
    private String ecName;

    public int getChartCount() {
        return charts.size();
    }

    public BaseChart getChartWithIndex(int index) {
        return charts.get(index);
    }

    public String getChartName(int index) {
        return names.get(index);
    }

    public boolean isNeedRefreshButton() {
        return needRefreshButton;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public void setECName(String ecName) {
        this.ecName = ecName;
    }

    public BaseChartPainter createChartPainterNoData(Calculator calculator, int width, int height) {
        return new BaseChartPainter();
    }

    /**
     * Formulas in the charts' titles and settings: this stand-in has none to evaluate.
     */
    public void dealFormula(Calculator calculator) {
    }

    /**
     * The parameter names the charts depend on: this stand-in's charts depend on none.
     */
    public String[] dependence(Calculator calculator) {
        return new String[0];
    }

    public Object clone() throws CloneNotSupportedException {
        BaseChartCollection cloned = (BaseChartCollection) super.clone();
        cloned.names = new ArrayList<String>(names);
        cloned.charts = new ArrayList<BaseChart>();
        for (BaseChart chart : charts) {
            cloned.charts.add((BaseChart) chart.clone());
        }
        return cloned;
    }
}
