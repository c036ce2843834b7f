/*
 * Adds template-only state to the common cell. Highlights, insert policy, present and widget live
 * in the optional attribute map through setAttribute, while the privilege control and the analysis
 * and sort types are plain fields. readXML reads the at and ast attributes next to the base's,
 * readChildXML takes the PrivilegeControl, HighlightList, CellInsertPolicy and Widget tags and
 * passes the rest to the base, and writeChildrenXML writes the same back. clone gives each copy
 * its own privilege control.
 */
package com.fr.report.cell;

import com.fr.base.FRContext;
import com.fr.base.present.Present;
import com.fr.form.ui.Widget;
import com.fr.privilege.finegrain.CellPrivilegeControl;
import com.fr.report.cell.cellattr.CellInsertPolicyAttr;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.report.web.button.write.AppendRowButton;
import com.fr.report.web.button.write.DeleteRowButton;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A cell of a template sheet; its XML adds the highlights, the insert policy of data entry, the
 * cell's privileges, and its editor: {@code <Widget class="com.fr.form.ui.TextEditor" widgetName=".."/>}; a row button
 * names its fix cell (and an append button its count): {@code fixCell="A2" count="1"};
 * a cell the analysis view may sort has its analysis and sort type: {@code <C c="0" r="0" at="1" ast="2">}.
 */
public class DefaultTemplateCellElement extends AbstractCellElement implements TemplateCellElement {

    /**
     * Made on first read by the getter, so it may stay null until someone asks for it.
     */
    private CellPrivilegeControl cellPrivilegeControl;
    /**
     * 0 when at is absent; only a value above 0 is written, so a cell never sorted reads back as
     * 0.
     */
    private int analysisType;
    private int sortType;

    public DefaultTemplateCellElement() {
    }

    public DefaultTemplateCellElement(int column, int row, Object value) {
        this(column, row, 1, 1, value);
    }

    public DefaultTemplateCellElement(int column, int row, int columnSpan, int rowSpan, Object value) {
        super(column, row, columnSpan, rowSpan, value);
    }

    public HighlightGroup getHighlightGroup() {
        return (HighlightGroup) getAttribute(CellElementAttribute.HIGHLIGHTGROUP);
    }

    public CellInsertPolicyAttr getCellInsertPolicyAttr() {
        return (CellInsertPolicyAttr) getAttribute(CellElementAttribute.CELLINSERTPOLICYATTR);
    }

    public void setCellInsertPolicyAttr(CellInsertPolicyAttr cellInsertPolicyAttr) {
        setAttribute(CellElementAttribute.CELLINSERTPOLICYATTR, cellInsertPolicyAttr);
    }

    public CellPrivilegeControl getCellPrivilegeControl() {
        // Created on demand, so callers always get an object they can edit.
        if (cellPrivilegeControl == null) {
            cellPrivilegeControl = new CellPrivilegeControl();
        }
        return cellPrivilegeControl;
    }

    public Present getPresent() {
        return (Present) getAttribute(CellElementAttribute.PRESENT);
    }

    public void setPresent(Present present) {
        setAttribute(CellElementAttribute.PRESENT, present);
    }

    public Widget getWidget() {
        return (Widget) getAttribute(CellElementAttribute.WIDGET);
    }

    public void setWidget(Widget widget) {
        setAttribute(CellElementAttribute.WIDGET, widget);
    }

    public int getAnalysisType() {
        return analysisType;
    }

    public int getSortType() {
        return sortType;
    }

    public void readXML(XMLableReader reader) {
        super.readXML(reader);
        // The C tag's attributes come in one event, so at and ast are read beside the base's c, r,
        // cs and rs; for example at="1" ast="2" gives types 1 and 2, and absent ones give 0.
        if (reader.isAttr()) {
            analysisType = reader.getAttrAsInt("at", 0);
            sortType = reader.getAttrAsInt("ast", 0);
        }
    }

    protected void readChildXML(String tagName, XMLableReader reader) {
        if ("PrivilegeControl".equals(tagName)) {
            CellPrivilegeControl privilegeControl = new CellPrivilegeControl();
            reader.readXMLObject(privilegeControl);
            // Replaces whatever control the cell held before.
            cellPrivilegeControl = privilegeControl;
        } else if ("HighlightList".equals(tagName)) {
            HighlightGroup highlightGroup = new HighlightGroup();
            reader.readXMLObject(highlightGroup);
            // Stored straight through setAttribute, as the class has no setter for the highlight
            // group.
            setAttribute(CellElementAttribute.HIGHLIGHTGROUP, highlightGroup);
        } else if ("CellInsertPolicy".equals(tagName)) {
            CellInsertPolicyAttr insertPolicyAttr = new CellInsertPolicyAttr();
            reader.readXMLObject(insertPolicyAttr);
            setCellInsertPolicyAttr(insertPolicyAttr);
        } else if ("Widget".equals(tagName)) {
            try {
                // The two row buttons are built from their fix cell, the append button also from
                // count (default 1); any other class is loaded by name without initializing it and
                // made through its no-argument constructor.
                String type = reader.getAttrAsString("class", null);
                ColumnRow fixCell = ColumnRow.valueOf(reader.getAttrAsString("fixCell", null));
                Widget widget = AppendRowButton.class.getName().equals(type) ? new AppendRowButton(fixCell, reader.getAttrAsInt("count", 1))
                        : DeleteRowButton.class.getName().equals(type) ? new DeleteRowButton(fixCell)
                        : Class.forName(type, false, DefaultTemplateCellElement.class.getClassLoader()).asSubclass(Widget.class).getDeclaredConstructor().newInstance();
                // The name is set once the widget exists, whichever way it was made.
                widget.setWidgetName(reader.getAttrAsString("widgetName", null));
                setWidget(widget);
            } catch (Exception e) {
                // Any failure in building the widget is logged and leaves the cell without one,
                // and reading goes on with the next tag.
                FRContext.getLogger().error(e.getMessage(), e);
            }
        } else {
            // Tags not named above go to the base, which reads the value, style and its own
            // attributes.
            super.readChildXML(tagName, reader);
        }
    }

    protected void writeChildrenXML(XMLPrintWriter writer) {
        // Written before the parent's children so they go on the still-open C start tag, ahead of
        // any child element.
        if (analysisType > 0) {
            writer.attr("at", analysisType).attr("ast", sortType);
        }
        super.writeChildrenXML(writer);
        if (getHighlightGroup() != null) {
            getHighlightGroup().writeXML(writer);
        }
        if (getCellInsertPolicyAttr() != null) {
            getCellInsertPolicyAttr().writeXML(writer);
        }
        if (getWidget() != null) {
            // These attributes mirror what readChildXML reads back: the class picks the widget's
            // type, and widgetName is set on it afterwards.
            writer.startTAG("Widget").attr("class", getWidget().getClass().getName()).attr("widgetName", getWidget().getWidgetName());
            if (getWidget() instanceof AppendRowButton) {
                writer.attr("fixCell", ((AppendRowButton) getWidget()).getFixCell().toString()).attr("count", ((AppendRowButton) getWidget()).getCount());
            } else if (getWidget() instanceof DeleteRowButton) {
                writer.attr("fixCell", ((DeleteRowButton) getWidget()).getFixCell().toString());
            }
            writer.end();
        }
        // A control that holds nothing, such as one the getter made on demand, is not written, so
        // reading back leaves the field null.
        if (cellPrivilegeControl != null && !cellPrivilegeControl.isEmpty()) {
            cellPrivilegeControl.writeXML(writer);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        DefaultTemplateCellElement cloned = (DefaultTemplateCellElement) super.clone();
        // Object.clone would leave both cells on one control, so a privilege change on one copy
        // would reach the other; a null control stays null and is made on demand.
        if (cellPrivilegeControl != null) {
            cloned.cellPrivilegeControl = (CellPrivilegeControl) cellPrivilegeControl.clone();
        }
        return cloned;
    }
}
