package com.fr.report.cell.cellattr.highlight;

import com.fr.data.Condition;
import com.fr.data.core.DataCoreXmlUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A highlight applied when its condition holds for the cell.
 * XML: &lt;Condition class=.../&gt; and what the highlight adds.
 */
public abstract class AbstractHighlight implements Highlight {

    /**
     * Null means the highlight always applies.
     */
    private Condition condition;

    public Condition getCondition() {
        return condition;
    }

    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && "Condition".equals(reader.getTagName())) {
            condition = DataCoreXmlUtils.readXMLCondition(reader);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        if (condition != null) {
            DataCoreXmlUtils.writeXMLCondition(writer, condition);
        }
    }

    /**
     * Shallow: the clone shares the condition object with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
