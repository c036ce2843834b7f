package com.fr.page;

import com.fr.base.DynamicNumberList;

/**
 * Paints one report page. Each clipped piece of the page hands itself back to prepareCell and
 * prepareFloat with its column widths and row heights in pixels and its place on the page.
 */
public interface PagePainterProvider {

    void convert();

    void prepareCell(ClippedPageProvider clippedPage, DynamicNumberList columnWidthList, DynamicNumberList rowHeightList, int pageStartColumn, int pageStartRow);

    /**
     * The floating-element counterpart of prepareCell: same arguments, for the piece's floating
     * elements instead of its cells.
     */
    void prepareFloat(ClippedPageProvider clippedPage, DynamicNumberList columnWidthList, DynamicNumberList rowHeightList, int pageStartColumn, int pageStartRow);
}
