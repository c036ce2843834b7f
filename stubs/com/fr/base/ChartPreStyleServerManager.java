package com.fr.base;

/**
 * Stand-in of the chart renderer's style settings: the map sources (Baidu, Google) a page loads for
 * map charts. The renderer is not part of this server: no source is set.
 */
public class ChartPreStyleServerManager {

    private static final ChartPreStyleServerManager INSTANCE = new ChartPreStyleServerManager();

    public static ChartPreStyleServerManager getProviderInstance() {
        return INSTANCE;
    }

    /** The script of the Baidu map source; null when none is set. */
    public String findBaiduSource() {
        return null;
    }

    /** The script of the Google map source; null when none is set. */
    public String findGoogleSource() {
        return null;
    }
}
