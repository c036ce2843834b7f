package com.fr.report.web;

import com.fr.form.ui.ToolBar;
import com.fr.form.ui.ToolBarButton;
import com.fr.form.ui.Widget;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.web.button.Excel;
import com.fr.report.web.button.Export;
import com.fr.report.web.button.PDF;
import com.fr.report.web.button.Print;
import com.fr.report.web.button.page.First;
import com.fr.report.web.button.page.Last;
import com.fr.report.web.button.page.Next;
import com.fr.report.web.button.page.PageNavi;
import com.fr.report.web.button.page.Previous;
import com.fr.report.web.button.write.ClearStashedButton;
import com.fr.report.web.button.write.ImportExcelData;
import com.fr.report.web.button.write.StashButton;
import com.fr.report.web.button.write.Submit;
import com.fr.script.Calculator;
import com.fr.stable.web.Repository;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * A toolbar of the report page.
 */
public class ToolBarManager implements XMLReadable, Cloneable, Serializable {

    /** The type of a workflow button begins with this, its operation follows. */
    private static final String PROCESS = "process_";

    /**
     * Every manager starts with an empty toolbar at the top, so readXML can add widgets to it
     * straight away.
     */
    private ToolBar toolBar = new ToolBar();
    private Location toolBarLocation = Location.createTopEmbedLocation();

    /**
     * The toolbar of the analysis view when none is set: page navigation, export and print.
     */
    public static ToolBarManager createDefaultViewToolBar() {
        return create(new First(), new Previous(), new PageNavi(), new Next(), new Last(), new Export(), new Print());
    }

    /**
     * The toolbar of page mode when none is set: page navigation and the PDF and Excel downloads.
     */
    public static ToolBarManager createDefaultPageToolBar() {
        return create(new First(), new Previous(), new PageNavi(), new Next(), new Last(), new PDF(), new Excel());
    }

    /**
     * The toolbar of data entry when none is set: submit, stash, clear the stash, import Excel.
     */
    public static ToolBarManager createDefaultWriteToolBar() {
        return create(new Submit(), new StashButton(), new ClearStashedButton(), new ImportExcelData());
    }

    /**
     * The widgets go onto the toolbar in the order given, which is the order they show in.
     */
    private static ToolBarManager create(Widget... widgets) {
        ToolBarManager manager = new ToolBarManager();
        for (Widget widget : widgets) {
            manager.getToolBar().addWidget(widget);
        }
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
        // A null location counts as the top.
        return toolBarLocation != null && toolBarLocation.isBottom();
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public void setToolBar(ToolBar toolBar) {
        this.toolBar = toolBar;
    }

    /**
     * The toolbar for the page script: where it stands ("top" or "bottom") and its buttons, each
     * {"kind": the button's class name in lower case, e.g. "first", "submit"}; a workflow button
     * (type "process_" and its operation) is {"kind": "process", "op": the operation}.
     */
    public JSONObject toJSONConfig(Repository repo, Calculator calculator) {
        JSONArray items = new JSONArray();
        // A null toolbar gives an empty item list, and the widget count is read again on each
        // pass.
        for (int i = 0; toolBar != null && i < toolBar.getWidgetSize(); i++) {
            Widget widget = toolBar.getWidget(i);
            // Only toolbar buttons have a type; any other widget is always named by its class.
            String type = widget instanceof ToolBarButton ? ((ToolBarButton) widget).getType() : null;
            // Example: type "process_approve" gives {"kind":"process","op":"approve"}, while a
            // Submit button gives {"kind":"submit"} from its class name, not its type.
            items.put(type != null && type.startsWith(PROCESS) ? new JSONObject().put("kind", "process").put("op", type.substring(PROCESS.length()))
                    : new JSONObject().put("kind", widget.getClass().getSimpleName().toLowerCase()));
        }
        return new JSONObject().put("position", isBottomPos() ? "bottom" : "top").put("items", items);
    }

    /**
     * Reads a toolbar: {@code <ToolBarManager position="top|bottom">} holding its buttons in order,
     * each {@code <Widget class="com.fr.report.web.button.write.Submit"/>}.
     */
    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            // Any position other than "bottom", a missing one included, puts the toolbar at the
            // top.
            toolBarLocation = "bottom".equals(reader.getAttrAsString("position", null)) ? Location.createBottomEmbedLocation() : Location.createTopEmbedLocation();
        } else if ("Widget".equals(reader.getTagName())) {
            try {
                // The class is loaded without being initialised, from this class's loader, and
                // needs a no-argument constructor. A class that is not a Widget throws
                // ClassCastException, which the catch below does not take.
                toolBar.addWidget(Class.forName(reader.getAttrAsString("class", null), false, ToolBarManager.class.getClassLoader()).asSubclass(Widget.class).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A missing class or constructor, or a constructor that throws, stops the read
                // with an unchecked exception wrapping the cause.
                throw new IllegalStateException(e);
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // The shallow copy shares the location, which cannot change once made. Only the toolbar
        // gets a clone of its own.
        ToolBarManager cloned = (ToolBarManager) super.clone();
        cloned.toolBar = toolBar == null ? null : (ToolBar) toolBar.clone();
        return cloned;
    }
}
