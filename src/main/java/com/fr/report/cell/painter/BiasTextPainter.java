package com.fr.report.cell.painter;

import com.fr.base.Painter;
import com.fr.base.Style;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * A corner header cell split by diagonal lines from its top-left corner: the text's parts,
 * separated by '|', are placed between the lines, the first at the top right, the last at the
 * bottom left.
 */
public class BiasTextPainter implements Painter, Cloneable, Serializable {

    private String text;

    public BiasTextPainter(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void paint(Graphics graphics, int width, int height, int resolution, Style style) {
        Graphics2D g = (Graphics2D) graphics;
        // The limit -1 keeps empty parts, so "A|B|" gives three parts, the last empty.
        String[] parts = text == null ? new String[0] : text.split("\\|", -1);
        int n = parts.length;
        if (n == 0) {
            return;
        }
        // Always black; the style's colours are not used.
        g.setColor(Color.BLACK);
        // n parts need n - 1 lines, ending along the bottom and right edges.
        for (int i = 1; i < n; i++) {
            double t = (double) i / n;
            if (t <= 0.5) {
                g.drawLine(0, 0, width, (int) (height * t * 2));
            } else {
                g.drawLine(0, 0, (int) (width * (1 - t) * 2), height);
            }
        }
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < n; i++) {
            // The middle of the sector between line i and line i + 1.
            double t = (i + 0.5) / n;
            // The sector's middle point on the right or bottom edge, pulled 60% of the way toward
            // the top-left corner.
            double x = t <= 0.5 ? width : width * (1 - t) * 2;
            double y = t <= 0.5 ? height * t * 2 : height;
            // Clamped so the text starts inside the cell and its end stays at the right edge.
            // Example n = 2, width 100: part 0 has x = 100, giving textX = min(100 - text width,
            // 60).
            int textX = (int) Math.max(0, Math.min(width - fm.stringWidth(parts[i]), x * 0.6));
            // The baseline is clamped so ascent and descent stay inside the cell.
            int textY = (int) Math.max(fm.getAscent(), Math.min(height - fm.getDescent(), y * 0.6 + fm.getAscent() / 2));
            g.drawString(parts[i], textX, textY);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
