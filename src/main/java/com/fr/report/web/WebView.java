package com.fr.report.web;

import com.fr.json.JSONArray;
import com.fr.stable.web.Repository;

import java.io.Serializable;

/**
 * The web page settings of data analysis (view) mode: its toolbars (null: the defaults).
 */
public class WebView implements Serializable {

    private ToolBarManager[] toolBarManagers;
    /**
     * Sorting, condition filtering and list filtering are all on unless turned off.
     */
    private boolean sortFuncCheck = true;
    private boolean conditionFuncCheck = true;
    private boolean listFuncCheck = true;

    public ToolBarManager[] getToolBarManagers() {
        return toolBarManagers;
    }

    /**
     * Stores the array itself, not a copy; null stands for the default toolbars.
     */
    public void setToolBarManagers(ToolBarManager[] toolBarManagers) {
        this.toolBarManagers = toolBarManagers;
    }

    /**
     * Whether the analysis view offers sorting.
     */
    public boolean isSortFuncCheck() {
        return sortFuncCheck;
    }

    /**
     * Whether the analysis view offers filtering by condition.
     */
    public boolean isConditionFuncCheck() {
        return conditionFuncCheck;
    }

    /**
     * Whether the analysis view offers filtering by a list of values.
     */
    public boolean isListFuncCheck() {
        return listFuncCheck;
    }

    /**
     * The page's event listeners as JSON; the view settings hold none, so null.
     */
    public JSONArray createJSONListener(Repository repo) {
        // Callers get null, not an empty array, and must test for it.
        return null;
    }
}
