/*
 * Applies its style to a cell when its condition holds for the cell's current value. While the
 * condition is evaluated, the value is exposed as $$$ through a namespace pushed on the shared
 * calculator. dependence reports the parameter names the condition compares against, so callers
 * can tell what the highlight relies on.
 */
package com.fr.report.cell.cellattr.highlight;

import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.base.Style;
import com.fr.general.data.TableDataException;
import com.fr.report.cell.CellElement;
import com.fr.report.core.layer.ConditionUtil;
import com.fr.script.Calculator;
import com.fr.script.CurrentValueNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the cell its style when the condition holds for the cell's value ($$$; no data row).
 * XML: &lt;Condition class=.../&gt;&lt;Style .../&gt;
 */
public class DefaultHighlight extends AbstractHighlight {

    private Style style;

    public void execute(CellElement cell, Calculator calculator) {
        // Exposes the cell's value as $$$ to the condition.
        CurrentValueNameSpace space = new CurrentValueNameSpace(cell.getValue());
        calculator.pushNameSpace(space);
        try {
            // The condition gets no model and row -1, so it can only see $$$, parameters and the
            // calculator's other names. With no condition the style always applies, and with no
            // style nothing happens.
            if (style != null && (getCondition() == null || getCondition().eval(null, -1, calculator))) {
                cell.setStyle(style);
            }
        } catch (TableDataException e) {
            // On a failed evaluation the cell keeps its style.
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            // Removed in finally so the next highlight on the same calculator doesn't see this
            // cell's value.
            calculator.removeNameSpace(space);
        }
    }

    /** The parameters its condition compares against. */
    public String[] dependence(CalculatorProvider calculator) {
        List<Parameter> parameters = new ArrayList<Parameter>();
        // A null condition is passed straight to collectParameters.
        ConditionUtil.collectParameters(getCondition(), parameters);
        String[] names = new String[parameters.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = parameters.get(i).getName();
        }
        return names;
    }

    public void readXML(XMLableReader reader) {
        // The parent reads the Condition child, and this method reads the Style child. Every child
        // node reaches both, and each one checks the tag.
        super.readXML(reader);
        if (reader.isChildNode() && "Style".equals(reader.getTagName())) {
            style = Style.readStyle(reader);
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        super.writeXML(writer);
        if (style != null) {
            style.writeXML(writer);
        }
    }
}
