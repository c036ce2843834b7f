package com.fr.report.web;

import java.io.Serializable;

/**
 * The web page settings of page mode: its toolbars (null: the defaults), whether the report is
 * centred, shown as an image, or drawn with cell backgrounds on the table cells (TD heavy).
 */
public class WebPage implements Serializable {

    private ToolBarManager[] toolBarManagers;
    /**
     * By default the report is centred, not shown as an image and not TD heavy.
     */
    private boolean viewAtCenter = true;
    private boolean showAsImage;
    private boolean tdHeavy;

    public ToolBarManager[] getToolBarManagers() {
        return toolBarManagers;
    }

    /**
     * Stores the array itself, not a copy.
     */
    public void setToolBarManagers(ToolBarManager[] toolBarManagers) {
        this.toolBarManagers = toolBarManagers;
    }

    public boolean isViewAtCenter() {
        return viewAtCenter;
    }

    public boolean isShowAsImage() {
        return showAsImage;
    }

    public boolean isTDHeavy() {
        return tdHeavy;
    }
}
