/*
 * Collects runs in the order they are added. getContent and toString join the runs' texts with no
 * separator, so a text with no runs gives "".
 */
package com.fr.report.cell.cellattr.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Text in runs of different fonts; its content is the runs' text joined.
 */
public class RichText implements Cloneable, Serializable {

    private List<RichChar> chars = new ArrayList<RichChar>();

    public void addRichChar(RichChar richChar) {
        chars.add(richChar);
    }

    public Iterator charIterator() {
        return chars.iterator();
    }

    public String getContent() {
        StringBuilder content = new StringBuilder();
        for (RichChar c : chars) {
            content.append(c.getText());
        }
        return content.toString();
    }

    public String toString() {
        return getContent();
    }

    public Object clone() throws CloneNotSupportedException {
        RichText cloned = (RichText) super.clone();
        // The clone gets its own list, so adding runs to one copy does not affect the other. Both
        // copies share the same RichChar objects, whose fields are final.
        cloned.chars = new ArrayList<RichChar>(chars);
        return cloned;
    }
}
