/*
 * SequenceExecutor drives the order, and this subclass supplies what each index needs: the block's
 * name, its template, and a PageContext. That context is built on the block, the parameters, this
 * executor and the shared data source. run expands the block first and passes that result on to
 * the form-case step.
 */
package com.fr.report.core.layer.form;

import com.fr.data.TableDataSource;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.sheet.SequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.FormElementCase;

import java.util.Map;

/**
 * Runs the report blocks of a form, a block named by another's formula first.
 */
public class FormECSequenceExecutor extends SequenceExecutor {

	private FormElementCase[] elementCases;
	private TableDataSource dataSource;

	public FormECSequenceExecutor(FormElementCase[] elementCases, TableDataSource dataSource, Map parameterMap, Actor actor) {
		super(elementCases.length, parameterMap, actor);
		this.elementCases = elementCases;
		this.dataSource = dataSource;
	}

	protected String getTargetName(int index) {
		return elementCases[index].getName();
	}

	public TemplateElementCase getTemplateByIndex(int index) {
		return elementCases[index];
	}

	protected SheetExecutor createExecutor(int index) {
		return new PageContext(elementCases[index], parameterMap, this, dataSource);
	}

	protected ResultElementCase run(SheetExecutor executor) {
		// execute4Expand must run first, because its result is the input of
		// execute4FormElementCase.
		return executor.execute4FormElementCase(actor, executor.execute4Expand(actor));
	}
}
