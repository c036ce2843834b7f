package com.fr.base;

import java.awt.Graphics2D;

/**
 * A cell value that draws itself.
 */
public interface Painter {

    void paint(Graphics2D g, int width, int height, int resolution, Style style);
}
