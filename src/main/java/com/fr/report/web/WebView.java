package com.fr.report.web;

import java.io.Serializable;

/**
 * The web page settings of data analysis (view) mode: its toolbars (null: the defaults).
 */
public class WebView implements Serializable {

    private ToolBarManager[] toolBarManagers;

    public ToolBarManager[] getToolBarManagers() {
        return toolBarManagers;
    }

    public void setToolBarManagers(ToolBarManager[] toolBarManagers) {
        this.toolBarManagers = toolBarManagers;
    }
}
