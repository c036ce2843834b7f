package com.fr.stable;

import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.base.present.Present;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.DynamicAttrElem;
import com.fr.report.cell.PresentValueElem;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.layer.BoxCEFactory;
import com.fr.report.core.layer.BoxCell;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.PageContext;
import com.fr.report.web.ToolBarManager;
import com.fr.report.worksheet.AbstractResECWorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.script.ExTool;
import com.fr.stable.web.Repository;
import com.fr.web.RepositoryHelper;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.write.cal.WB;
import com.fr.write.core.cal.BCE_WRITE;

import java.util.Map;

/**
 * The actor of data entry ("op=write"): the sheet is calculated whole into a write sheet whose
 * cells keep their value beside the shown one, and formulas kept for writing remember the cells
 * they read, so that an edit recalculates them.
 */
public class WriteActor extends AbstractActor {

    public String panelType() {
        // This also prefixes the report cache key, so write results never share a cache entry with
        // page results.
        return "write";
    }

    public String mainJavaScriptPath() {
        // flushHtml puts this script ahead of the page's own script.
        return "/com/fr/write/web/js/write.js";
    }

    /** Rows are appended and recalculated in place, so the sheet is never computed page by page. */
    public boolean canCalculateOnDemand() {
        return false;
    }

    public boolean considerBuildRelation() {
        // Relations are kept so that an edit can recalculate the formulas reading the edited cell.
        return true;
    }

    public ResultWorkBook createResultBook(Map map) {
        return new WriteWorkBook(map);
    }

    public BoxCEFactory createBoxFactory() {
        return new BoxCEFactory() {
            public BoxCell createBoxCE(Object value, BoxRelationNode node) {
                // A plain box cell gets no rows; the extended form keeps the rows passed to it.
                return new BCE_WRITE(null, value, node);
            }

            public BoxCell createBoxCEExtend(int[] rows, Object value, BoxRelationNode node) {
                return new BCE_WRITE(rows, value, node);
            }
        };
    }

    public AbstractResECWorkSheet createResultECWorkSheet(PageContext context) {
        return new WB(context);
    }

    /** The formula's text is moved to its cell's place while the cells it reads are recorded. */
    public void buildRelation(ExTool exTool, Calculator calculator, Formula formula, Formula boxFormula, BoxCEProvider value) {
        ResultFormula result = new ResultFormula(formula);
        // Cells read are recorded only while this formula is moved; recording is switched off
        // again right after.
        exTool.setCreateRelation(true);
        // As in page mode, the "=" is dropped and the text is moved to the result cell's 0-based
        // place.
        result.setTransferContent(calculator.exStatement(ColumnRow.valueOf(value.getColumn(), value.getRow()), boxFormula.getContent().substring(1)));
        exTool.setCreateRelation(false);
        value.setValue(result);
    }

    /** The toolbars of write mode set in the book, else on the server, else the default write toolbar. */
    public ToolBarManager[] toolbarManagers(Repository repo) {
        // Toolbar index 1 asks for the write toolbar; page mode asks with 0.
        ToolBarManager[] managers = ReportUtils.getToolBarFromWorkBook(((ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repo)).getContextBook(), 1);
        return managers == null ? new ToolBarManager[]{ToolBarManager.createDefaultWriteToolBar()} : managers;
    }

    /** The cell keeps its value, to be edited, and the shown value beside it. */
    public void present(CellElement cell, Present present, Object value) {
        ((DynamicAttrElem) cell).setPresent(present);
        ((PresentValueElem) cell).setPresentValue(value);
    }
}
