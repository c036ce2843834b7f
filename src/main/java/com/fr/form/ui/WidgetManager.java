/*
 * Keeps one shared map from widget name to its WidgetConfig, which any thread can look up by name.
 */
package com.fr.form.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The widgets configured on the server, by name.
 */
public class WidgetManager {

    private static final WidgetManager INSTANCE = new WidgetManager();

    private final Map<String, WidgetConfig> configs = new ConcurrentHashMap<String, WidgetConfig>();

    public static WidgetManager getProviderInstance() {
        return INSTANCE;
    }

    public WidgetConfig getWidgetConfig(String name) {
        // Gives null for an unknown name; a null name throws.
        return configs.get(name);
    }
}
