package com.fr.base.chart;

import com.fr.base.Painter;

/** A chart shown in a cell or floating element. */
public interface BaseChartPainter extends Painter {
}
