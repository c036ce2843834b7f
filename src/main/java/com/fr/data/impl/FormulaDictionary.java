/*
 * Builds dictionary entries by evaluating the execute formula once for the models, then the
 * produce formula once per model with that model as the current value, pairing each model with its
 * view.
 */
package com.fr.data.impl;

import com.fr.base.FRContext;
import com.fr.data.Dictionary;
import com.fr.general.FArray;
import com.fr.script.Calculator;
import com.fr.script.CurrentValueNameSpace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A dictionary given by two formulas: the execute formula gives the models (one value or an
 * array), the produce formula gives the view of each model, $$$ being the model.
 */
public class FormulaDictionary implements Dictionary {

	private String produceFormula;
	private String excuteFormula;

	public FormulaDictionary(String produceFormula, String excuteFormula) {
		this.produceFormula = produceFormula;
		this.excuteFormula = excuteFormula;
	}

	public String getProduceFormula() {
		return produceFormula;
	}

	public String getExcuteFormula() {
		return excuteFormula;
	}

	public Iterator entrys(Calculator calculator) {
		List entries = new ArrayList();
		try {
			Object models = calculator.evalValue(strip(excuteFormula));
			// A single non-array result becomes a one-element array, so one model gives one entry.
			FArray array = models instanceof FArray ? (FArray) models : new FArray(new Object[]{models});
			for (int i = 0; i < array.length(); i++) {
				Object model = array.elementAt(i);
				CurrentValueNameSpace ns = new CurrentValueNameSpace(model);
				calculator.pushNameSpace(ns);
				try {
					entries.add(new MV(model, calculator.evalValue(strip(produceFormula))));
				} finally {
					// The namespace is removed even on failure, so later evaluations do not see
					// this model.
					calculator.removeNameSpace(ns);
				}
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return entries.iterator();
	}

	private static String strip(String formula) {
		return formula.startsWith("=") ? formula.substring(1) : formula;
	}
}
