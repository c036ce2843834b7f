/*
 * Holds a computed result worksheet made of ResultCellElement cells for page output. Adding a null
 * cell does nothing, and removing a null cell reports success. New and default cells are page
 * cells. Report attributes can be taken over from a poly report, and fitting to the paper is left
 * to a ReportFitProcessor if the plugin manager provides one.
 */
package com.fr.report.worksheet;

import com.fr.plugin.ExtraClassManager;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellElementCaseCreator;
import com.fr.report.cell.DefaultPageCellElement;
import com.fr.report.cell.PageCellCaseCreator;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.core.block.PolyResultWorkSheet;
import com.fr.report.fun.ReportFitProcessor;
import com.fr.report.poly.AbstractPolyReport;
import com.fr.report.report.PageECReport;
import com.fr.script.Calculator;

public class PageRWorkSheet extends AbstractResECWorkSheet implements PageECReport, PolyResultWorkSheet {
    private static final double MIN_SCALE = 0.75D;

    public void addCellElement(ResultCellElement cellElement) {
        if (cellElement == null) {
            return;
        }

        super.addCellElement(cellElement);
    }

    public void addCellElement(ResultCellElement cellElement, boolean setSpan) {
        if (cellElement == null) {
            return;
        }

        super.addCellElement(cellElement, setSpan);
    }

    public boolean removeCellElement(ResultCellElement cellElement) {
        if (cellElement == null) {
            return true;
        }

        return super.removeCellElement(cellElement);
    }

    public ResultCellElement removeResultCellElement(int column, int row) {
        return (ResultCellElement) super.removeCellElement(column, row);
    }

    @Override
    protected CellElementCaseCreator getDefaultCellElementCaseCreator() {
        return PageCellCaseCreator.getInstance();
    }

    public PageRWorkSheet cloneWithoutCell() throws CloneNotSupportedException {
        return (PageRWorkSheet) super.cloneWithoutCellCase();
    }

    protected CellElement createDefaultCellElementCase() {
        return new DefaultPageCellElement();
    }

    /**
     * Takes the poly report's attribute set as this sheet's own; a null report leaves the current
     * attributes unchanged.
     */
    public void copyReportAttr(AbstractPolyReport tr) {
        if (tr == null) {
            return;
        }

        this.reportAttrSet = tr.getReportAttrSet();
    }

    /**
     * Fitting is done only when a ReportFitProcessor is registered under that key; otherwise the
     * call does nothing.
     */
    @Override
    public void shrinkToFitPaper(Calculator calculator) {
        ReportFitProcessor reportFitProcessor = ((ReportFitProcessor) ExtraClassManager.getInstance().getSingle("ReportFitProcessor"));
        if (reportFitProcessor != null) {
            reportFitProcessor.fitResultSheet(calculator, this);
        }
    }
}
