package com.fr.base.chart;

import com.fr.base.Painter;
import com.fr.base.Style;
import com.fr.base.chart.chartdata.ChartData;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN (chart renderer, not rebuilt): the charts of a cell or floating element ready to draw.
 * It draws a frame and, per chart, its name and a bar per value of its first series.
 */
public class BaseChartPainter implements Painter, Cloneable, Serializable {

    private final Map<String, BaseChartGlyph> glyphs = new LinkedHashMap<String, BaseChartGlyph>();
    public void addNamedGlyph(String name, BaseChartGlyph glyph) {
        glyphs.put(name, glyph);
    }

    /**
     * What the page's script needs to draw the charts itself: their names and data; also recorded
     * as a "simplechart" node met while the page is written out.
     */
    public JSONObject createJSONConfig(NodeVisitor nodes, Repository repo, int width, int height) {
        JSONObject config = new JSONObject();
        config.put("width", width);
        config.put("height", height);
        JSONArray charts = new JSONArray();
        for (Map.Entry<String, BaseChartGlyph> entry : glyphs.entrySet()) {
            JSONObject chart = new JSONObject();
            chart.put("name", entry.getKey());
            ChartData data = entry.getValue().getChartData();
            JSONArray series = new JSONArray();
            for (int i = 0; data != null && i < data.getSeriesCount(); i++) {
                JSONObject one = new JSONObject();
                one.put("name", data.getSeriesName(i));
                one.put("values", new JSONArray(data.getSeriesValues(i)));
                series.put(one);
            }
            chart.put("series", series);
            charts.put(chart);
        }
        config.put("charts", charts);
        if (nodes != null) {
            nodes.find("simplechart", config);
        }
        return config;
    }

    public void paint(Graphics graphics, int width, int height, int resolution, Style style) {
        Graphics2D g = (Graphics2D) graphics;
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        int y = 14;
        for (Map.Entry<String, BaseChartGlyph> entry : glyphs.entrySet()) {
            g.setColor(Color.BLACK);
            g.drawString(entry.getKey() == null ? "" : entry.getKey(), 4, y);
            BaseChartGlyph glyph = entry.getValue();
            if (glyph.getChartData() != null && glyph.getChartData().getSeriesCount() > 0) {
                List<Object> values = glyph.getChartData().getSeriesValues(0);
                double max = 0;
                for (Object value : values) {
                    if (value instanceof Number) {
                        max = Math.max(max, ((Number) value).doubleValue());
                    }
                }
                int barWidth = values.isEmpty() ? 0 : Math.max(1, (width - 8) / values.size());
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) instanceof Number && max > 0) {
                        int barHeight = (int) ((height - y - 4) * ((Number) values.get(i)).doubleValue() / max);
                        g.setColor(Color.BLUE);
                        g.fillRect(4 + i * barWidth, height - 4 - barHeight, Math.max(1, barWidth - 2), barHeight);
                    }
                }
            }
            y += 14;
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
