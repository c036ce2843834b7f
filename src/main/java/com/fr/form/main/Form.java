/*
 * Holds a form's data sets by name in insertion order and its widgets in read order, filled by
 * readXML, which handles one child tag per call. Each ElementCaseEditor tag becomes a report block
 * wrapped in a widget of the same name, with this form as the block's data set source.
 */
package com.fr.form.main;

import com.fr.base.Parameter;
import com.fr.base.TableData;
import com.fr.base.io.IOFile;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.form.FormElementCaseProvider;
import com.fr.form.FormProvider;
import com.fr.form.ui.ElementCaseEditor;
import com.fr.form.ui.Widget;
import com.fr.report.worksheet.FormElementCase;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.xml.SynchronizedStyleList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form (a dashboard): its widgets by name, among them report blocks, and the data sets they
 * share. XML: &lt;Form&gt;&lt;TableDataMap&gt;&lt;TableData name="" class=""&gt;...&lt;/TableDataMap&gt;
 * &lt;ElementCaseEditor name=""&gt;the block as it writes itself&lt;/ElementCaseEditor&gt;...
 * &lt;StyleList&gt;...&lt;/StyleList&gt;&lt;/Form&gt;; a block takes the name of its widget.
 */
public class Form implements FormProvider, IOFile, XMLReadable {
    private Map<String, TableData> tableDatas = new LinkedHashMap<String, TableData>();
    private List<Widget> widgets = new ArrayList<Widget>();

    /** The widget of the name; null when none has it. */
    public Widget getWidgetByName(String name) {
        for (int i = 0; i < widgets.size(); i++) {
            // The first widget in read order whose name equals the given one is returned.
            if (widgets.get(i).getWidgetName().equals(name)) {
                return widgets.get(i);
            }
        }
        return null;
    }

    public FormElementCaseProvider[] getElementCases() {
        List<FormElementCaseProvider> cases = new ArrayList<FormElementCaseProvider>();
        for (int i = 0; i < widgets.size(); i++) {
            // Only block widgets count, and blocks keep widget order.
            if (widgets.get(i) instanceof ElementCaseEditor) {
                cases.add(((ElementCaseEditor) widgets.get(i)).getElementCase());
            }
        }
        return cases.toArray(new FormElementCaseProvider[cases.size()]);
    }

    /** A form file holds no parameter panel, so a form asks for no parameters. */
    public Parameter[] getParameters() {
        return new Parameter[0];
    }

    public TableData getTableData(String name) {
        return tableDatas.get(name);
    }

    public Iterator getTableDataNameIterator() {
        return tableDatas.keySet().iterator();
    }

    public void putTableData(String name, TableData tableData) {
        tableDatas.put(name, tableData);
    }

    public void removeTableData(String name) {
        tableDatas.remove(name);
    }

    public boolean renameTableData(String oldName, String newName) {
        // Renaming fails when the old name is absent or the new one is taken, so no data set is
        // overwritten; the moved entry goes to the end of the order, so a, b, c with a renamed to
        // d iterates b, c, d.
        if (!tableDatas.containsKey(oldName) || tableDatas.containsKey(newName)) {
            return false;
        }
        tableDatas.put(newName, tableDatas.remove(oldName));
        return true;
    }

    public void clearAllTableData() {
        tableDatas.clear();
    }

    public void readXML(XMLableReader reader) {
        if (!reader.isChildNode()) {
            return;
        }
        String tagName = reader.getTagName();
        if ("TableDataMap".equals(tagName)) {
            // The data sets of the map are read with this form given as their holder.
            DataCoreXmlUtils.readXMLTableDataMap(reader, this);
        } else if ("ElementCaseEditor".equals(tagName)) {
            FormElementCase elementCase = new FormElementCase();
            reader.readXMLObject(elementCase);
            elementCase.setName(reader.getAttrAsString("name", null));
            // The block looks up its data sets through this form.
            elementCase.setTabledataSource(this);
            ElementCaseEditor editor = new ElementCaseEditor();
            // The widget takes the block's name, so getWidgetByName finds the editor by the name
            // in the XML.
            editor.setWidgetName(elementCase.getName());
            editor.setElementCase(elementCase);
            widgets.add(editor);
        } else if ("StyleList".equals(tagName)) {
            // Styles go to the process-wide synchronized style list, not into the form.
            SynchronizedStyleList.getSynchronizedStyleList().deXmlizeStyleList(reader);
        }
    }
}
