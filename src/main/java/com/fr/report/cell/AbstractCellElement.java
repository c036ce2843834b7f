/*
 * Holds the state every cell shares and reads and writes it as the C element. Position, spans,
 * value and style are plain fields, while the rarer attributes go through getAttribute and
 * setAttribute to an OptionalAttribute map. That map starts as the shared empty map, and
 * setAttribute swaps any shared map for a copy before a put, so fresh cells and clones can hold
 * one map until one of them writes. readXML takes the C tag's attributes and hands each child tag
 * to readChildXML, which subclasses extend; writeXML mirrors it through writeChildrenXML.
 * deriveCellElement builds moved copies through clone.
 */
package com.fr.report.cell;

import com.fr.base.Style;
import com.fr.general.xml.GeneralXMLTools;
import com.fr.general.ComparatorUtils;
import com.fr.js.NameJavaScriptGroup;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.cell.cellattr.core.attribute.OptionalAttribute;
import com.fr.report.cell.cellattr.core.attribute.SharedOptionalAttribute;
import com.fr.report.report.WriteECReport;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * The common cell: position, spans, value, style; the rarer attributes live in an
 * {@link OptionalAttribute} map that cells may share until one of them changes it.
 * XML: {@code <C c="0" r="0" cs="1" rs="1"><O t="S">text</O><Style .../><Expand .../>...</C>}; the
 * value as GeneralXMLTools writes it (a formula or data column as the object it is), the style whole.
 */
public abstract class AbstractCellElement implements CellElement, XMLReadable {

    private int column;
    private int row;
    /**
     * Spans default to 1, so a cell read without cs or rs, or made by the no-argument constructor,
     * covers one slot.
     */
    private int columnSpan = 1;
    private int rowSpan = 1;
    private Object value;
    /**
     * Null stands for the default style; getStyle hides the null, but writeChildrenXML checks this
     * field so a default style is never written.
     */
    private Style style;
    /**
     * Every cell starts on the same shared empty map, so a cell with no optional attribute
     * allocates none.
     */
    private OptionalAttribute optionalAttributes = SharedOptionalAttribute.EMPTY_ATTR;

    /**
     * Leaves the cell at column 0, row 0 with spans 1 until the setters or readXML fill it.
     */
    protected AbstractCellElement() {
    }

    protected AbstractCellElement(int column, int row, int columnSpan, int rowSpan, Object value) {
        this.column = column;
        this.row = row;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.value = value;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Style getStyle() {
        // Callers never get null: an unset style reads as Style.DEFAULT_STYLE.
        return style == null ? Style.DEFAULT_STYLE : style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public OptionalAttribute getOptionalAttributes() {
        return optionalAttributes;
    }

    public void setOptionalAttributes(OptionalAttribute optionalAttributes) {
        // Null falls back to the shared empty map, so getAttribute and setAttribute never work on
        // a null map.
        this.optionalAttributes = optionalAttributes == null ? SharedOptionalAttribute.EMPTY_ATTR : optionalAttributes;
    }

    protected Object getAttribute(CellElementAttribute key) {
        return optionalAttributes.get(key);
    }

    /**
     * A shared attribute map is copied before it is changed.
     */
    protected void setAttribute(CellElementAttribute key, Object attribute) {
        // Without the copy, a put would reach every cell holding the same map, including the empty
        // map all new cells start with.
        if (optionalAttributes instanceof SharedOptionalAttribute) {
            optionalAttributes = ((SharedOptionalAttribute) optionalAttributes).copyToNewOptionalAttribute();
        }
        optionalAttributes.put(key, attribute);
    }

    /**
     * A plain cell shows its value as is; result cells override this to prefer a presented value.
     */
    public Object getShowValue() {
        return value;
    }

    /**
     * A plain cell has no deleted state, so it always counts as present.
     */
    public boolean isExist() {
        return true;
    }

    public CellExpandAttr getCellExpandAttr() {
        return (CellExpandAttr) getAttribute(CellElementAttribute.CELLEXPANDATTR);
    }

    public void setCellExpandAttr(CellExpandAttr cellExpandAttr) {
        setAttribute(CellElementAttribute.CELLEXPANDATTR, cellExpandAttr);
    }

    public CellGUIAttr getCellGUIAttr() {
        return (CellGUIAttr) getAttribute(CellElementAttribute.CELLGUIATTR);
    }

    public void setCellGUIAttr(CellGUIAttr cellGUIAttr) {
        setAttribute(CellElementAttribute.CELLGUIATTR, cellGUIAttr);
    }

    public CellPageAttr getCellPageAttr() {
        return (CellPageAttr) getAttribute(CellElementAttribute.CELLPAGEATTR);
    }

    public void setCellPageAttr(CellPageAttr cellPageAttr) {
        setAttribute(CellElementAttribute.CELLPAGEATTR, cellPageAttr);
    }

    public NameJavaScriptGroup getNameHyperlinkGroup() {
        return (NameJavaScriptGroup) getAttribute(CellElementAttribute.NAMEHYPERLINKGROUP);
    }

    public void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup) {
        setAttribute(CellElementAttribute.NAMEHYPERLINKGROUP, nameHyperlinkGroup);
    }

    public void readXML(XMLableReader reader) {
        // Missing attributes fall back to column 0, row 0 and spans 1, matching writeXML, which
        // leaves out spans of 1.
        if (reader.isAttr()) {
            setColumn(reader.getAttrAsInt("c", 0));
            setRow(reader.getAttrAsInt("r", 0));
            setColumnSpan(reader.getAttrAsInt("cs", 1));
            setRowSpan(reader.getAttrAsInt("rs", 1));
        } else if (reader.isChildNode()) {
            // Child tags go through the overridable readChildXML so a subclass can take its own
            // tags and pass the rest back here.
            readChildXML(reader.getTagName(), reader);
        }
    }

    protected void readChildXML(String tagName, XMLableReader reader) {
        if ("O".equals(tagName)) {
            setValue(GeneralXMLTools.readObject(reader, true));
        } else if ("Style".equals(tagName)) {
            setStyle(Style.readStyle(reader));
        } else if ("Expand".equals(tagName)) {
            // Each attribute object starts empty, is filled by the reader, and is stored through
            // its setter, so it passes the copy step of setAttribute; a tag not named here is
            // skipped.
            CellExpandAttr expandAttr = new CellExpandAttr();
            reader.readXMLObject(expandAttr);
            setCellExpandAttr(expandAttr);
        } else if ("CellGUIAttr".equals(tagName)) {
            CellGUIAttr guiAttr = new CellGUIAttr();
            reader.readXMLObject(guiAttr);
            setCellGUIAttr(guiAttr);
        } else if ("CellPageAttr".equals(tagName)) {
            CellPageAttr pageAttr = new CellPageAttr();
            reader.readXMLObject(pageAttr);
            setCellPageAttr(pageAttr);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("C").attr("c", getColumn()).attr("r", getRow());
        // Only spans other than 1 are written: a cell merged over two columns writes cs="2" and no
        // rs.
        if (getColumnSpan() != 1) {
            writer.attr("cs", getColumnSpan());
        }
        if (getRowSpan() != 1) {
            writer.attr("rs", getRowSpan());
        }
        // Children follow once the C tag's attributes are done; end closes the C element.
        writeChildrenXML(writer);
        writer.end();
    }

    protected void writeChildrenXML(XMLPrintWriter writer) {
        GeneralXMLTools.writeObject(writer, getValue());
        // The field is checked rather than getStyle, so an unset style stays unwritten and reads
        // back as null, which getStyle again turns into the default.
        if (style != null) {
            style.writeXML(writer);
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
    }

    /**
     * A plain cell keeps no per-role state, so no role has a new-value authority here.
     */
    public boolean isDoneNewValueAuthority(String roleName) {
        return false;
    }

    /**
     * Does nothing for a plain cell.
     */
    public void changeNewValueAuthorityState(String roleName, boolean hasAuthority, Object classTest) {
    }

    /**
     * Builds the moved copy through clone, so it keeps the value, style and attribute map and
     * changes only position and spans.
     */
    public CellElement deriveCellElement(int column, int row, int columnSpan, int rowSpan) {
        try {
            AbstractCellElement cell = (AbstractCellElement) clone();
            cell.column = column;
            cell.row = row;
            cell.columnSpan = columnSpan;
            cell.rowSpan = rowSpan;
            return cell;
        } catch (CloneNotSupportedException e) {
            // CellElement extends Cloneable, so Object.clone does not throw here; the wrap only
            // satisfies the checked signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * The attribute map is shared with the clone; whichever changes it first copies it.
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly: the clone holds the same value and style
        // objects.
        AbstractCellElement cloned = (AbstractCellElement) super.clone();
        // An unshared map is cloned so each cell owns its own; a shared one is kept, since
        // setAttribute copies it before any change.
        if (!(optionalAttributes instanceof SharedOptionalAttribute)) {
            cloned.optionalAttributes = (OptionalAttribute) optionalAttributes.clone();
        }
        return cloned;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractCellElement)) {
            return false;
        }
        AbstractCellElement other = (AbstractCellElement) obj;
        return column == other.column && row == other.row && columnSpan == other.columnSpan && rowSpan == other.rowSpan
                && ComparatorUtils.equals(value, other.value) && ComparatorUtils.equals(style, other.style)
                && ComparatorUtils.equals(optionalAttributes, other.optionalAttributes);
    }

    public int hashCode() {
        // Only column and row feed the hash, which stays consistent with equals since equal cells
        // have equal positions; the cell at column 2, row 3 hashes to 2 * 31 + 3 = 65.
        return column * 31 + row;
    }

    public String toString() {
        // A one-slot cell at column 0, row 1 with value "abc" prints as [0,1,1,1]abc.
        return "[" + column + "," + row + "," + columnSpan + "," + rowSpan + "]" + value;
    }

    /** A plain cell has no cells expanding from it; the data-entry cell has. */
    public void doExcelImportWithUpSon(WriteECReport report, CellElement cell, int column, int row, int span) {
    }

    /**
     * The left-side counterpart likewise does nothing for a plain cell.
     */
    public void doExcelImportWithLeftSon(WriteECReport report, CellElement cell, int column, int row, int span) {
    }
}
