package com.fr.base.chart;

/**
 * Stand-in of the chart renderer's store of chart pictures made for web sessions. The renderer is
 * not part of this server: it stores none, so there is nothing to clear.
 */
public class ChartWebSource {

    private ChartWebSource() {
    }

    /** Drops the chart pictures of the session. */
    public static void clear(String sessionID) {
    }
}
