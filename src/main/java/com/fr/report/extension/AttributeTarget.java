package com.fr.report.extension;

import com.fr.general.data.MOD_COLUMN_ROW;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;

/**
 * An extra attribute of a sheet, read and written under its own XML tag.
 */
public interface AttributeTarget extends XMLReadable, Cloneable {

    /**
     * Needs to match the tag the kind is registered under in AttributeTargetPool; buildByTag looks
     * the kind up by that tag when a sheet is read.
     */
    String xmlTag();

    void writeXML(XMLPrintWriter writer);

    /**
     * Moves the cell references it holds after rows or columns of the sheet changed.
     */
    void __mod_column_row(MOD_COLUMN_ROW mod_column_row, TemplateElementCase elementCase);

    /**
     * Public, so callers outside the class can clone each attribute.
     */
    Object clone() throws CloneNotSupportedException;
}
