/*
 * Defines fixed keys, each naming one optional cell attribute by the string that toString returns.
 * The constructor is protected, so only subclasses can add keys. With no equals override, keys
 * compare by identity.
 */
package com.fr.report.cell.cellattr.core.attribute;

import java.io.Serializable;

/**
 * The key of a cell's optional attribute.
 */
public class CellElementAttribute implements Serializable {

    public static final CellElementAttribute CELLGUIATTR = new CellElementAttribute("CellGUIAttr");
    public static final CellElementAttribute CELLPAGEATTR = new CellElementAttribute("CellPageAttr");
    public static final CellElementAttribute NAMEHYPERLINKGROUP = new CellElementAttribute("NameJavaScriptGroup");
    public static final CellElementAttribute CELLEXPANDATTR = new CellElementAttribute("Expand");
    public static final CellElementAttribute HIGHLIGHTGROUP = new CellElementAttribute("HighlightList");
    public static final CellElementAttribute PRESENT = new CellElementAttribute("Present");
    public static final CellElementAttribute WIDGET = new CellElementAttribute("Widget");
    public static final CellElementAttribute CELLINSERTPOLICYATTR = new CellElementAttribute("CellInsertPolicy");

    /**
     * For the expand, GUI, page and insert-policy keys, this name equals the XML tag name that the
     * matching attribute class writes.
     */
    private final String name;

    protected CellElementAttribute(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
