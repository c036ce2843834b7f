package com.fr.write.web.output;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the editor configs of a data-entry sheet's cells by the id of their tag, so that the page
 * carries each config once instead of inline in every cell.
 */
public class DomOptimizer {

    private final Map<String, String> configs = new HashMap<String, String>();

    public void putConfig(String id, String config) {
        // A second config under the same id replaces the first.
        configs.put(id, config);
    }
}
