package com.fr.report.cell.cellattr.core.attribute;

/**
 * The keys of the optional attributes that the cells of the data analysis view keep of their
 * template cell: hyperlinks, GUI attributes and widgets, under the template's own keys.
 */
public class AnalyCellElementAttribute extends CellElementAttribute {

    /**
     * The same key objects as in the parent class, so a lookup with either constant finds the same
     * entry.
     */
    public static final CellElementAttribute NAMEHYPERLINKGROUP = CellElementAttribute.NAMEHYPERLINKGROUP;
    public static final CellElementAttribute CELLGUIATTR = CellElementAttribute.CELLGUIATTR;
    public static final CellElementAttribute WIDGET = CellElementAttribute.WIDGET;

    /**
     * Private and never called here, so this class only re-exposes keys and adds none.
     */
    private AnalyCellElementAttribute(String name) {
        super(name);
    }
}
