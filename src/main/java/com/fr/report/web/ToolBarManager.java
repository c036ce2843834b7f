package com.fr.report.web;

import com.fr.form.ui.ToolBar;

import java.io.Serializable;

/**
 * A toolbar of the report page.
 */
public class ToolBarManager implements Cloneable, Serializable {

    private ToolBar toolBar = new ToolBar();
    private Location toolBarLocation = Location.createTopEmbedLocation();

    public Location getToolBarLocation() {
        return toolBarLocation;
    }

    public void setToolBarLocation(Location toolBarLocation) {
        this.toolBarLocation = toolBarLocation;
    }

    public boolean isBottomPos() {
        return toolBarLocation != null && toolBarLocation.isBottom();
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public void setToolBar(ToolBar toolBar) {
        this.toolBar = toolBar;
    }

    public Object clone() throws CloneNotSupportedException {
        ToolBarManager cloned = (ToolBarManager) super.clone();
        cloned.toolBar = toolBar == null ? null : (ToolBar) toolBar.clone();
        return cloned;
    }
}
