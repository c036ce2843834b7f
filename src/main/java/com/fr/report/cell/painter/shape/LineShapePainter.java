package com.fr.report.cell.painter.shape;

/**
 * A line across its element's box: from bottom left to top right when positive, else from top
 * left to bottom right.
 */
public class LineShapePainter implements ShapePainter {

    /**
     * False by default, so a new line runs from top left to bottom right.
     */
    private boolean positiveArrow;

    public boolean isPositiveArrow() {
        return positiveArrow;
    }
}
