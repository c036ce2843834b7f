package com.fr.report.worksheet;

import com.fr.base.ParameterMapNameSpace;
import com.fr.base.ResultFormula;
import com.fr.data.TableDataSource;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ECPageSet;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.block.ElementCaseBlockImplement;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementCaseCreator;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.core.ReportUtils;
import com.fr.report.report.AbstractECReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultECReport;
import com.fr.report.core.utils.ScriptUtils;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.xml.ReportXMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A result sheet: the cells of an executed template, the book it belongs to, and for each result
 * row and column the template row and column it came from.
 */
public abstract class AbstractResECWorkSheet extends AbstractECReport implements ResultECReport, XMLWriter {

    private ResultWorkBook resultWorkBook;
    /**
     * Each holds one entry per result row or column: the template row or column it came from. Both
     * are null until set.
     */
    private int[] rowMappingArray;
    private int[] columnMappingArray;

    protected abstract CellElementCaseCreator getDefaultCellElementCaseCreator();

    protected ElementCaseBlockImplement createElementCaseBlockImplement() {
        return new ElementCaseBlockImplement(getDefaultCellElementCaseCreator());
    }

    public ResultWorkBook getResultWorkBook() {
        return resultWorkBook;
    }

    /**
     * The result book is the book of the sheet: its formulas reach the book's other sheets.
     */
    public void setResultWorkBook(ResultWorkBook resultWorkBook) {
        this.resultWorkBook = resultWorkBook;
        // Keeps the field and the sheet's book in step, so set the book through here only.
        setBook(resultWorkBook);
    }

    public int[] getRowMappingArray() {
        return rowMappingArray;
    }

    /**
     * Stores the array itself, not a copy, and the same holds for the column array.
     */
    public void setRowMappingArray(int[] rowMappingArray) {
        this.rowMappingArray = rowMappingArray;
    }

    public int[] getColumnMappingArray() {
        return columnMappingArray;
    }

    public void setColumnMappingArray(int[] columnMappingArray) {
        this.columnMappingArray = columnMappingArray;
    }

    public void writeCommonXML(XMLPrintWriter writer) {
        // The common form is exactly the XML that writeXML writes.
        writeXML(writer);
    }

    /**
     * Besides what every sheet reads, the cells of a saved result sheet, made by the sheet's
     * creator, and its floating elements.
     */
    public void readXML(XMLableReader reader) {
        // The parent sees every tag first; the branches below take only the two element lists.
        super.readXML(reader);
        if (reader.isChildNode() && "CellElementList".equals(reader.getTagName())) {
            reader.readXMLObject(new XMLReadable() {
                public void readXML(XMLableReader reader) {
                    if (reader.isChildNode()) {
                        // A fresh cell for each child, made by the sheet's own creator, so saved
                        // cells are of the kind this sheet makes.
                        CellElement cell = getDefaultCellElementCaseCreator().createCellElement();
                        // This cast needs the creator's cells to read XML, or it throws
                        // ClassCastException.
                        reader.readXMLObject((XMLReadable) cell);
                        addCellElement(cell, false);
                    }
                }
            });
        } else if (reader.isChildNode() && "FloatElementList".equals(reader.getTagName())) {
            List list = new ArrayList();
            // The list is read whole first, then each element goes through addFloatElement in file
            // order.
            ReportXMLUtils.readFloatElementList(reader, list, block);
            for (int i = 0; i < list.size(); i++) {
                addFloatElement((FloatElement) list.get(i));
            }
        }
    }

    public Iterator iteratorOfElementCase() {
        // A result sheet is its own single element case.
        return Collections.singletonList(this).iterator();
    }

    /**
     * Brings the cell case's counts up to date after the cells were laid out.
     */
    public void recalculateCellCase() {
        block.getCellCase().recalculate();
    }

    /**
     * Recalculates the formulas of the given cells of the report (reTransfer: their text moved to
     * each cell's place again); returns the cells calculated.
     */
    protected List recalculate(Report report, Calculator calculator, Map map, Iterator iterator, boolean reTransfer) {
        return ReportUtils.recalculate(report, calculator, map, iterator, reTransfer);
    }

    /**
     * Shrinks the sheet to fit its paper; only where a fitting processor is registered.
     */
    public void shrinkToFitPaper(Calculator calculator) {
    }

    /**
     * The report as it is printed or exported: a result sheet holds no widgets, so the report
     * itself.
     */
    public ResultECReport processWidgetAsImage(ResultECReport report) {
        return report;
    }

    /**
     * The pages of this sheet.
     */
    public PageSetProvider generateReportPageSet(PaperSettingProvider paperSetting) {
        // This always pages this sheet as it stands. Override the two-argument form to page a
        // processed sheet instead.
        return generateReportPageSet(this, paperSetting);
    }

    /**
     * The pages of the given sheet (this one as it is to be printed) on the paper (null: the
     * sheet's own).
     */
    protected PageSetProvider generateReportPageSet(ResultECReport report, PaperSettingProvider paperSetting) {
        return new ECPageSet(report, paperSetting);
    }

    /**
     * Runs again the result formulas of the given cells not yet run in this pass, as
     * ReportUtils.recalculate does, each through executeCellElementResultFormula; returns the cells
     * run. The calculator keeps the list ScriptUtils.RES_FM_LIST for formulas left without result.
     */
    protected List recalculate(Report report, Calculator c, Map map, Iterator cells) {
        // Parameter names go on before the cell namespace, and fresh lists are set for each call
        // so that nothing recorded by an earlier pass carries over.
        ParameterMapNameSpace mns = ParameterMapNameSpace.create(map);
        c.pushNameSpace(mns);
        c.setAttribute(ScriptUtils.REC_CE_LIST, new LinkedList());
        c.setAttribute(ScriptUtils.RES_FM_LIST, new ArrayList());
        c.pushNameSpace(ScriptUtils.SIMPLE_CELL_NAMESPACE);
        List result = new ArrayList();
        while (cells.hasNext()) {
            ResultCellElement ce = (ResultCellElement) cells.next();
            // Only result formulas not yet run are executed. A cell met twice is run once, and any
            // other value is left alone.
            if (ce.getValue() instanceof ResultFormula && !((ResultFormula) ce.getValue()).isExecuted()) {
                ResultFormula rf = (ResultFormula) ce.getValue();
                executeCellElementResultFormula(c, rf, report, report.getBook(), ce);
                // The formula is marked only after it returns, so one that throws stays
                // unexecuted.
                rf.setExecuted();
                // The result lists the cells run, in iteration order.
                result.add(ce);
            }
        }
        // Both namespaces pushed above come off before the state is reset.
        c.removeNameSpace(mns);
        c.removeNameSpace(ScriptUtils.SIMPLE_CELL_NAMESPACE);
        ScriptUtils.resetResultFormulaState(c);
        return result;
    }

    /** Runs the result formula of one cell of the report. */
    protected void executeCellElementResultFormula(Calculator c, ResultFormula rf, Report currentReport,
                                                   TableDataSource tds, ResultCellElement ce) {
        // Subclasses override this to run a cell their own way; recalculate calls it once per cell
        // run.
        ScriptUtils.executeCellElementResultFormula(c, rf, currentReport, tds, ce, true);
    }
}
