package com.fr;

import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Helpers the tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Reads the object from the XML given and returns it. */
    public static <T extends XMLReadable> T read(T object, String xml) throws Exception {
        XMLableReader.createXMLableReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8").readXMLObject(object);
        return object;
    }

    /** A cell at (c, r) showing the column "name" of the data set "ds", expanded down. */
    public static DefaultTemplateCellElement column(int c, int r, String name) throws Exception {
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(c, r, read(new DSColumn(), "<O><Attributes dsName=\"ds\" columnName=\"" + name + "\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(CellExpandAttr.TOP_TO_BOTTOM);
        cell.setCellExpandAttr(expand);
        return cell;
    }
}
