package com.fr.report.web;

import com.fr.form.ui.ToolBar;
import com.fr.form.ui.ToolBarButton;
import com.fr.form.ui.Widget;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.web.button.Export;
import com.fr.report.web.button.Print;
import com.fr.report.web.button.page.First;
import com.fr.report.web.button.page.Last;
import com.fr.report.web.button.page.Next;
import com.fr.report.web.button.page.PageNavi;
import com.fr.report.web.button.page.Previous;
import com.fr.script.Calculator;
import com.fr.stable.web.Repository;

import java.io.Serializable;

/**
 * A toolbar of the report page.
 */
public class ToolBarManager implements Cloneable, Serializable {

    private ToolBar toolBar = new ToolBar();
    private Location toolBarLocation = Location.createTopEmbedLocation();

    /**
     * The toolbar of the analysis view when none is set: page navigation, export and print.
     */
    public static ToolBarManager createDefaultViewToolBar() {
        ToolBarManager manager = new ToolBarManager();
        ToolBar bar = manager.getToolBar();
        bar.addWidget(new First());
        bar.addWidget(new Previous());
        bar.addWidget(new PageNavi());
        bar.addWidget(new Next());
        bar.addWidget(new Last());
        bar.addWidget(new Export());
        bar.addWidget(new Print());
        return manager;
    }

    /**
     * An empty toolbar for the offline data-entry page, which adds its own buttons.
     */
    public static ToolBarManager createDefaultWriteOfflineToolbar() {
        return new ToolBarManager();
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

    /**
     * The toolbar for the page script: where it stands ("top" or "bottom") and its buttons by kind,
     * {"kind": the button's class name in lower case, e.g. "first", "pagenavi"}; a process button
     * (type "process_" and the operation) is {"kind": "process", "op": the operation}.
     */
    public JSONObject toJSONConfig(Repository repo, Calculator calculator) {
        JSONArray items = new JSONArray();
        for (int i = 0; toolBar != null && i < toolBar.getWidgetSize(); i++) {
            Widget widget = toolBar.getWidget(i);
            String type = widget instanceof ToolBarButton ? ((ToolBarButton) widget).getType() : null;
            items.put(type != null && type.startsWith("process_") ? new JSONObject().put("kind", "process").put("op", type.substring(8))
                    : new JSONObject().put("kind", widget.getClass().getSimpleName().toLowerCase()));
        }
        return new JSONObject().put("position", isBottomPos() ? "bottom" : "top").put("items", items);
    }

    public Object clone() throws CloneNotSupportedException {
        ToolBarManager cloned = (ToolBarManager) super.clone();
        cloned.toolBar = toolBar == null ? null : (ToolBar) toolBar.clone();
        return cloned;
    }
}
