package com.fr.report.web;

import java.io.Serializable;

/**
 * The web page settings of data entry (write) mode: its toolbars (null: the defaults).
 */
public class WebWrite implements Serializable {

    private ToolBarManager[] toolBarManagers;

    public ToolBarManager[] getToolBarManagers() {
        return toolBarManagers;
    }

    /**
     * Stores the array itself, not a copy; null stands for the default toolbars.
     */
    public void setToolBarManagers(ToolBarManager[] toolBarManagers) {
        this.toolBarManagers = toolBarManagers;
    }
}
