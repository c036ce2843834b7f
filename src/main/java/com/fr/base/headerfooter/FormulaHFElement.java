package com.fr.base.headerfooter;

import com.fr.general.FRFont;

/** A header or footer formula; its result is shown as its text once the report is executed. */
public class FormulaHFElement extends TextHFElement {
	private String formulaContent;

	public FormulaHFElement(String formulaContent, FRFont frFont) {
		// The text starts empty and takes the formula's result once it is set.
		super("", frFont);
		this.formulaContent = formulaContent;
	}

	public String getFormulaContent() {
		return formulaContent;
	}

	public void setFormulaContent(String formulaContent) {
		this.formulaContent = formulaContent;
	}
}
