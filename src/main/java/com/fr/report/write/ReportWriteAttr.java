/*
 * Keeps two lists, filled by readXML and written back by writeXML in the same tag shapes, and
 * exposes them by index through the count and get methods. __mod_column_row edits the verifiers'
 * formulas in place. clone copies both lists but shares their elements.
 */
package com.fr.report.write;

import com.fr.base.Formula;
import com.fr.data.Verifier;
import com.fr.data.VerifyItem;
import com.fr.general.data.MOD_COLUMN_ROW;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.extension.AttributeTarget;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.write.DBWriteAction;
import com.fr.write.config.DMLConfig;
import com.fr.write.config.InsertConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The data-entry settings of a sheet: its verifiers and its submits. XML: VerifyItem children
 * (formula, message), each a built-in verifier of its own; Submit children (connection, table)
 * holding Column children (name, cell), each inserting a row per row of result cells.
 */
public class ReportWriteAttr implements AttributeTarget {

    private List<Verifier> verifiers = new ArrayList<Verifier>();
    private List<DBWriteAction> submits = new ArrayList<DBWriteAction>();

    public String xmlTag() {
        return "ReportWriteAttr";
    }

    public int getVerifierCount() {
        return verifiers.size();
    }

    public Verifier getVerifier(int index) {
        return verifiers.get(index);
    }

    public int getDBWriteActionCount() {
        return submits.size();
    }

    public DBWriteAction getDBWriteAction(int index) {
        return submits.get(index);
    }

    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && "VerifyItem".equals(reader.getTagName())) {
            Verifier verifier = new Verifier();
            verifier.addVerifyItem(new VerifyItem(new Formula(reader.getAttrAsString("formula", "")), reader.getAttrAsString("message", "")));
            verifiers.add(verifier);
        } else if (reader.isChildNode() && "Submit".equals(reader.getTagName())) {
            // The config is final so the nested reader can add columns to it. The action is added
            // before its columns are read, but it holds this same config object, so it ends up
            // with all of them.
            final InsertConfig config = new InsertConfig(reader.getAttrAsString("table", ""));
            submits.add(new DBWriteAction(reader.getAttrAsString("connection", null), config));
            reader.readXMLObject(new XMLReadable() {
                public void readXML(XMLableReader column) {
                    if (column.isChildNode() && "Column".equals(column.getTagName())) {
                        // The cell text is turned into a cell reference by ColumnRow.valueOf.
                        config.addColumn(column.getAttrAsString("name", ""), ColumnRow.valueOf(column.getAttrAsString("cell", "")));
                    }
                }
            });
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(xmlTag());
        for (Verifier verifier : verifiers) {
            for (int i = 0; i < verifier.getVerifyItemsCount(); i++) {
                VerifyItem item = verifier.getVerifyItem(i);
                // Each item of each verifier becomes its own VerifyItem tag, so a verifier holding
                // several items reads back as several one-item verifiers. The formula is written
                // as its content.
                writer.startTAG("VerifyItem").attr("formula", ((Formula) item.getFormula()).getContent()).attr("message", item.getMessage()).end();
            }
        }
        for (DBWriteAction submit : submits) {
            DMLConfig config = submit.getConfig();
            // The Submit tag stays open while its Column children are written and is closed by the
            // end after the loop. Each column value is written through toString, and readXML reads
            // that text with ColumnRow.valueOf.
            writer.startTAG("Submit").attr("connection", submit.getConnectionName()).attr("table", config.getTable());
            for (int i = 0; i < config.getColumnCount(); i++) {
                writer.startTAG("Column").attr("name", config.getColumnName(i)).attr("cell", config.getColumnValue(i).toString()).end();
            }
            writer.end();
        }
        writer.end();
    }

    /**
     * The rules' formulas follow the moved cells.
     */
    public void __mod_column_row(MOD_COLUMN_ROW mod_column_row, TemplateElementCase elementCase) {
        for (Verifier verifier : verifiers) {
            for (int i = 0; i < verifier.getVerifyItemsCount(); i++) {
                Formula formula = (Formula) verifier.getVerifyItem(i).getFormula();
                // The pure content is rewritten through mod_fm_statement and stored with
                // setContent, which changes the Formula objects that any clone shares.
                formula.setContent(mod_column_row.mod_fm_statement(formula.getPureContent()));
            }
        }
    }

    public Object clone() throws CloneNotSupportedException {
        ReportWriteAttr cloned = (ReportWriteAttr) super.clone();
        // New lists, so adding to or removing from one copy leaves the other's lists alone. The
        // Verifier and DBWriteAction objects inside are shared.
        cloned.verifiers = new ArrayList<Verifier>(verifiers);
        cloned.submits = new ArrayList<DBWriteAction>(submits);
        return cloned;
    }
}
