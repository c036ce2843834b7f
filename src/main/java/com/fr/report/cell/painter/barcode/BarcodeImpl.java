/*
 * Draws an encoded barcode from its BitMatrix, with each module barWidth pixels wide. The matrix
 * height tells the two kinds apart: a single row is a linear code, where every module is barHeight
 * tall and text can go underneath. Any other height is a two-dimensional code, where modules are
 * square. getWidth and getHeight give the same size that draw covers, so a caller can size and
 * place the code first.
 */
package com.fr.report.cell.painter.barcode;

import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * An encoded barcode ready to draw: its modules, each barWidth pixels wide, the bars barHeight
 * high (a two-dimensional code is drawn square), and the text under them when asked.
 */
public class BarcodeImpl {

    private final BitMatrix matrix;
    private final String text;
    private final int barWidth;
    private final int barHeight;
    private final boolean drawingText;
    private Font font = new Font("SansSerif", Font.PLAIN, 10);
    private Color foreground = Color.BLACK;
    private Color background;

    public BarcodeImpl(BitMatrix matrix, String text, int barWidth, int barHeight, boolean drawingText) {
        this.matrix = matrix;
        this.text = text;
        // Never below 1, so a zero or negative width still draws visible modules.
        this.barWidth = Math.max(1, barWidth);
        this.barHeight = barHeight;
        this.drawingText = drawingText;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    private boolean isLinear() {
        return matrix.getHeight() == 1;
    }

    private int barsHeight() {
        // For a 2D code the height comes from barWidth, not barHeight, so modules are square. For
        // example, 21 rows with barWidth 3 give a height of 63.
        return isLinear() ? barHeight : matrix.getHeight() * barWidth;
    }

    private int textHeight() {
        // Room for the text is reserved only for a linear code that asks for text and has a font:
        // the font size plus 2 pixels. For example, 95 modules, barWidth 2, barHeight 50 and a
        // size-10 font give 190 by 62.
        return drawingText && isLinear() && font != null ? font.getSize() + 2 : 0;
    }

    public double getWidth() {
        return matrix.getWidth() * barWidth;
    }

    public double getHeight() {
        return barsHeight() + textHeight();
    }

    public void draw(Graphics2D g, double x, double y) {
        if (background != null) {
            g.setColor(background);
            // The background covers the bars and the text area together.
            g.fill(new Rectangle2D.Double(x, y, getWidth(), getHeight()));
        }
        g.setColor(foreground == null ? Color.BLACK : foreground);
        int moduleHeight = isLinear() ? barHeight : barWidth;
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int column = 0; column < matrix.getWidth(); column++) {
                // BitMatrix.get takes the column first, then the row; a set bit is a dark module.
                if (matrix.get(column, row)) {
                    g.fill(new Rectangle2D.Double(x + column * barWidth, y + row * moduleHeight, barWidth, moduleHeight));
                }
            }
        }
        if (textHeight() > 0) {
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            // Centres the text under the bars and puts its baseline one ascent below them, so its
            // top touches the bottom of the bars.
            float textX = (float) (x + (getWidth() - fm.stringWidth(text)) / 2);
            g.drawString(text, textX, (float) (y + barsHeight() + fm.getAscent()));
        }
    }
}
