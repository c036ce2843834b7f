package com.fr.report.cell;

import com.fr.base.present.Present;
import com.fr.form.ui.Widget;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.CellInsertPolicyAttr;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.highlight.HighlightGroup;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * A cell of a template sheet, read and written as
 * {@code <C c="0" r="0" cs="1" rs="1"><O t="S">text</O><Expand .../>...</C>}.
 * A value is kept as written; t is I (integer), D (number), B (boolean) or S (text).
 */
public class DefaultTemplateCellElement extends AbstractCellElement implements TemplateCellElement, XMLReadable {

    public DefaultTemplateCellElement() {
    }

    public DefaultTemplateCellElement(int column, int row) {
        this(column, row, 1, 1, null);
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

    public void setHighlightGroup(HighlightGroup highlightGroup) {
        setAttribute(CellElementAttribute.HIGHLIGHTGROUP, highlightGroup);
    }

    public CellInsertPolicyAttr getCellInsertPolicyAttr() {
        return (CellInsertPolicyAttr) getAttribute(CellElementAttribute.CELLINSERTPOLICYATTR);
    }

    public void setCellInsertPolicyAttr(CellInsertPolicyAttr cellInsertPolicyAttr) {
        setAttribute(CellElementAttribute.CELLINSERTPOLICYATTR, cellInsertPolicyAttr);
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

    public void readXML(XMLableReader reader) {
        if (reader.isAttr()) {
            setColumn(reader.getAttrAsInt("c", 0));
            setRow(reader.getAttrAsInt("r", 0));
            setColumnSpan(reader.getAttrAsInt("cs", 1));
            setRowSpan(reader.getAttrAsInt("rs", 1));
        } else if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            if ("O".equals(tagName)) {
                setValue(readValue(reader.getAttrAsString("t", "S"), reader.getElementValue()));
            } else if ("Expand".equals(tagName)) {
                CellExpandAttr expandAttr = new CellExpandAttr();
                reader.readXMLObject(expandAttr);
                setCellExpandAttr(expandAttr);
            } else if ("CellGUIAttr".equals(tagName)) {
                CellGUIAttr guiAttr = new CellGUIAttr();
                reader.readXMLObject(guiAttr);
                setCellGUIAttr(guiAttr);
            } else if ("CellInsertPolicy".equals(tagName)) {
                CellInsertPolicyAttr insertPolicyAttr = new CellInsertPolicyAttr();
                reader.readXMLObject(insertPolicyAttr);
                setCellInsertPolicyAttr(insertPolicyAttr);
            } else if ("CellPageAttr".equals(tagName)) {
                CellPageAttr pageAttr = new CellPageAttr();
                reader.readXMLObject(pageAttr);
                setCellPageAttr(pageAttr);
            }
        }
    }

    private static Object readValue(String type, String text) {
        if (text == null) {
            return null;
        }
        if ("I".equals(type)) {
            return Integer.valueOf(text.trim());
        } else if ("D".equals(type)) {
            return Double.valueOf(text.trim());
        } else if ("B".equals(type)) {
            return Boolean.valueOf(text.trim());
        }
        return text;
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("C").attr("c", getColumn()).attr("r", getRow());
        if (getColumnSpan() != 1) {
            writer.attr("cs", getColumnSpan());
        }
        if (getRowSpan() != 1) {
            writer.attr("rs", getRowSpan());
        }
        Object value = getValue();
        if (value != null) {
            String type = value instanceof Integer ? "I" : value instanceof Number ? "D" : value instanceof Boolean ? "B" : "S";
            writer.startTAG("O").attr("t", type).textNode(value.toString()).end();
        }
        if (getCellExpandAttr() != null) {
            getCellExpandAttr().writeXML(writer);
        }
        if (getCellGUIAttr() != null) {
            getCellGUIAttr().writeXML(writer);
        }
        if (getCellPageAttr() != null) {
            getCellPageAttr().writeXML(writer);
        }
        if (getCellInsertPolicyAttr() != null) {
            getCellInsertPolicyAttr().writeXML(writer);
        }
        writer.end();
    }
}
