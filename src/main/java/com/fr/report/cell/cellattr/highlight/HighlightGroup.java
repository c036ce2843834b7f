/*
 * Holds a cell's highlights in XML order and runs them one after another on the same cell and
 * calculator. Each highlight sees the cell as the earlier ones left it, so when two highlights set
 * the style, the later one wins. Reading creates each highlight from the class named in its XML
 * element. Writing stores that class name so the element can be read back. clone copies every
 * highlight as well, so a cloned group can be changed without affecting the original.
 */
package com.fr.report.cell.cellattr.highlight;

import com.fr.report.cell.CellElement;
import com.fr.base.FRContext;
import com.fr.script.Calculator;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The conditional highlights of a cell, applied in order.
 * XML: &lt;HighlightList&gt;&lt;Highlight class=""&gt;...&lt;/Highlight&gt;...&lt;/HighlightList&gt;
 */
public class HighlightGroup implements Cloneable, Serializable, XMLReadable, XMLWriter {

    private List<Highlight> highlights = new ArrayList<Highlight>();

    public HighlightGroup() {
    }

    public int size() {
        return highlights.size();
    }

    public Highlight getHighlight(int index) {
        return highlights.get(index);
    }

    public void execute(CellElement cell, Calculator calculator) {
        // Order matters: execute follows list order, which is the order the highlights were read.
        for (int i = 0; i < highlights.size(); i++) {
            highlights.get(i).execute(cell, calculator);
        }
    }

    /**
     * The names all its highlights depend on.
     */
    public String[] dependence(CalculatorProvider calculator) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < highlights.size(); i++) {
            // Names are concatenated without removing duplicates, so a parameter used by two
            // highlights appears twice.
            names.addAll(Arrays.asList(highlights.get(i).dependence(calculator)));
        }
        return names.toArray(new String[names.size()]);
    }

    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && "Highlight".equals(reader.getTagName())) {
            try {
                // Needs a public no-argument constructor. Passing false to forName defers class
                // initialization until the instance is created. A missing or unsuitable class is
                // logged, and only that highlight is skipped.
                Highlight highlight = Class.forName(reader.getAttrAsString("class", null), false, HighlightGroup.class.getClassLoader()).asSubclass(Highlight.class).getDeclaredConstructor().newInstance();
                reader.readXMLObject(highlight);
                highlights.add(highlight);
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // Writing emits the HighlightList element itself, while readXML handles only its Highlight
        // children.
        writer.startTAG("HighlightList");
        for (int i = 0; i < highlights.size(); i++) {
            writer.startTAG("Highlight").attr("class", highlights.get(i).getClass().getName());
            highlights.get(i).writeXML(writer);
            writer.end();
        }
        writer.end();
    }

    public Object clone() throws CloneNotSupportedException {
        HighlightGroup cloned = (HighlightGroup) super.clone();
        // Each highlight is cloned as well, so the groups share no highlight objects.
        cloned.highlights = new ArrayList<Highlight>();
        for (int i = 0; i < highlights.size(); i++) {
            cloned.highlights.add((Highlight) highlights.get(i).clone());
        }
        return cloned;
    }

    public boolean equals(Object obj) {
        // Equal only when both lists have equal highlights in the same order, as judged by each
        // highlight's own equals.
        return obj instanceof HighlightGroup && highlights.equals(((HighlightGroup) obj).highlights);
    }

    public int hashCode() {
        return highlights.hashCode();
    }
}
