/*
 * Result sheet for a report block inside a form: it holds the PageContext that resolves its cell
 * ranges and hands paper fitting to a registered ReportFitProcessor.
 */
package com.fr.report.worksheet;

import com.fr.data.TableDataSource;
import com.fr.form.FormElementCaseResultProvider;
import com.fr.form.FormProvider;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.core.layer.PageContext;
import com.fr.report.fun.ReportFitProcessor;
import com.fr.script.Calculator;
import com.fr.stable.script.ColumnRowRange;

/**
 * 表单中报表块的结果表
 */
public class ElementCaseResultWorkSheet extends PageRWorkSheet implements FormElementCaseResultProvider {

    public static final String PAPER_WHDTH = "_paperWidth";
    public static final String PAPER_HEIGHT = "_paperHeight";

    private PageContext se;

    public ElementCaseResultWorkSheet() {
    }

    public ElementCaseResultWorkSheet(PageContext se) {
        this.se = se;
    }

    public PageContext getSe() {
        return se;
    }

    public void setSe(PageContext se) {
        this.se = se;
    }

    public Object resolveColumnRowRange(ColumnRowRange crr) {
        // Delegates to the stored PageContext, so se has to be set through the constructor or
        // setSe first.
        return se.resolveColumnRowRange(crr);
    }

    @Override
    public void shrinkToFitPaper(Calculator c) {
        // The calculator's TableDataSource attribute is cast to the form, and the block name is
        // passed on as the parameter name.
        FormProvider formProvider = (FormProvider) c.getAttribute(TableDataSource.class);

        String paramName = getBlock().getBlockName();
        ReportFitProcessor fit_function = (ReportFitProcessor) ExtraClassManager.getInstance().getSingle("ReportFitProcessor");
        // With no ReportFitProcessor registered, the sheet is left unchanged.
        if (fit_function != null) {
            fit_function.fitFormElementCaseResultSheet(formProvider, this, paramName);
        }
    }
}
