package com.fr.report.cell.painter.shape;

/**
 * A drawn shape held by a floating element: a rectangle unless it is a line or an oval.
 */
public interface ShapePainter {
}
