/*
 * build casts each element case of the form to FormElementCase and hands them all to one sequence
 * executor. The form itself is the data source. It then runs the blocks by index, in order, and
 * adds each result under its block's name.
 */
package com.fr.report.core.layer.build;

import com.fr.form.FormElementCaseProvider;
import com.fr.form.FormProvider;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.report.ResultWorkBookProvider;
import com.fr.report.core.layer.form.FormECSequenceExecutor;
import com.fr.report.report.Report;
import com.fr.report.worksheet.FormElementCase;
import com.fr.stable.ActorFactory;

import java.util.Map;

/**
 * Runs every report block of a form into one result book, a result sheet per block under the
 * block's name.
 */
public class WorkBookBuilder {

	private FormProvider form;
	private Map parameterMap;

	public WorkBookBuilder(FormProvider form, Map parameterMap) {
		this.form = form;
		this.parameterMap = parameterMap;
	}

	public ResultWorkBookProvider build() {
		FormElementCaseProvider[] cases = form.getElementCases();
		FormElementCase[] elementCases = new FormElementCase[cases.length];
		for (int i = 0; i < cases.length; i++) {
			elementCases[i] = (FormElementCase) cases[i];
		}
		// One executor serves every index, with the form's parameters and the "page" actor.
		FormECSequenceExecutor executor = new FormECSequenceExecutor(elementCases, form, parameterMap, ActorFactory.getActor("page"));
		PageRWorkBook book = new PageRWorkBook(parameterMap);
		for (int i = 0; i < elementCases.length; i++) {
			book.addReport(elementCases[i].getName(), (Report) executor.execute(i));
		}
		return book;
	}
}
