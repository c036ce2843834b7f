package com.fr.report.cell;

import com.fr.form.ui.Widget;
import com.fr.report.cell.cellattr.core.attribute.CellElementAttribute;
import com.fr.report.core.box.BoxElement;
import com.fr.report.core.layer.BoxRelationNode;
import com.fr.report.core.layer.ExpandSource;
import com.fr.report.core.layer.ValueBoxCell;

import java.util.ArrayList;
import java.util.List;

/**
 * A result cell of the data analysis view: made by the expansion, it keeps the node it was made
 * by, the cells expanded under it, the value it shows, and its filter and sort state.
 */
public abstract class AbstractAnalyCellElement extends ValueBoxCell implements AnalyCellElement, DynamicAttrElem, PresentValueElem {
	private Object presentValue;
	private int flState;
	private int analysisType;
	private int sortType;
	/**
	 * Null until the first son is added, so getSonBoxCEs gives null, not an empty list, for a cell
	 * without sons.
	 */
	private List sonBoxCEs;

	protected AbstractAnalyCellElement(int[] rows, Object value, BoxRelationNode beFrom) {
		super(rows, value, beFrom);
	}

	/** A cell whose left or up parent this cell is. */
	public void addSonBoxCE(AbstractAnalyCellElement son) {
		if (sonBoxCEs == null) {
			sonBoxCEs = new ArrayList();
		}
		sonBoxCEs.add(son);
	}

	public List getSonBoxCEs() {
		return sonBoxCEs;
	}

	public void setPresentValue(Object presentValue) {
		this.presentValue = presentValue;
	}

	/** The presented value, else the value. */
	public Object getShowValue() {
		return presentValue != null ? presentValue : getValue();
	}

	public int getFlState() {
		return flState;
	}

	public int getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(int analysisType) {
		this.analysisType = analysisType;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public Widget getWidget() {
		return (Widget) getAttribute(CellElementAttribute.WIDGET);
	}

	public void setWidget(Widget widget) {
		setAttribute(CellElementAttribute.WIDGET, widget);
	}

	public BoxElement getBoxElement() {
		return getBeFrom();
	}

	public CellElement getLeftNE() {
		return asCell(getLeftPE());
	}

	public CellElement getUpNE() {
		return asCell(getUpPE());
	}

	private static CellElement asCell(ExpandSource source) {
		return source instanceof CellElement ? (CellElement) source : null;
	}
}
