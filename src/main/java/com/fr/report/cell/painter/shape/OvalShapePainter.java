package com.fr.report.cell.painter.shape;

/**
 * An oval filling its element's box.
 */
public class OvalShapePainter implements ShapePainter {
}
