package com.fr.io.exporter.poi.wrapper;

/**
 * Where a drawing sits on a sheet of either Excel format.
 */
public interface POIClientAnchorAction {

    /** The wrapped POI anchor. */
    Object getAnchor();

    /** 0 moves and sizes with cells, 2 moves but does not size, 3 neither. */
    void setAnchorType(int type);
}
