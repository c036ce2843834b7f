package com.fr.report.web;

import java.io.Serializable;

/**
 * Where a toolbar sits: at the top or the bottom of the page, floating or embedded in it.
 */
public class Location implements Serializable {

    private final boolean bottom;
    private final boolean embed;

    /**
     * Private, so only the two factories make a location, and both make it embedded.
     */
    private Location(boolean bottom, boolean embed) {
        this.bottom = bottom;
        this.embed = embed;
    }

    public static Location createTopEmbedLocation() {
        return new Location(false, true);
    }

    public static Location createBottomEmbedLocation() {
        return new Location(true, true);
    }

    /**
     * False means the top.
     */
    public boolean isBottom() {
        return bottom;
    }
}
