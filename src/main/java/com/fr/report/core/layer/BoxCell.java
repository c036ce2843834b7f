package com.fr.report.core.layer;

import com.fr.base.present.Present;
import com.fr.calculate.cell.BoxCEProvider;
import com.fr.report.cell.DefaultPageCellElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.stable.ColumnRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cell of the expanded result: its value, position and spans, the relation node it was made by,
 * its 1-based index among that node's cells and the nodes that hang off it on its left side.
 */
public class BoxCell extends DefaultPageCellElement implements ExpandSource, BoxCEProvider {
	private BoxRelationNode beFrom;
	private int resultIndex;
	private List leftSonBes;
	private Present present;

	public BoxCell(Object value, BoxRelationNode beFrom) {
		// The cell sits at 0,0 until it is placed.
		super(0, 0, value);
		this.beFrom = beFrom;
	}

	public BoxRelationNode getBeFrom() {
		return beFrom;
	}

	public void setBeFrom(BoxRelationNode beFrom) {
		this.beFrom = beFrom;
	}

	/**
	 * 0 until a node numbers the cell; the first cell of a node gets 1.
	 */
	public int get_result_index() {
		return resultIndex;
	}

	public void mark_result_index(int index) {
		this.resultIndex = index;
	}

	/** The nodes whose left parent is this cell, or null. */
	public List getLeftSonBes() {
		return leftSonBes;
	}

	public void setLeftSonBe(List leftSonBes) {
		this.leftSonBes = leftSonBes;
	}

	/**
	 * The list is created on first use. Adding the same node twice lists it twice.
	 */
	void addLeftSonBe(BoxRelationNode node) {
		if (leftSonBes == null) {
			leftSonBes = new ArrayList();
		}
		leftSonBes.add(node);
	}

	/** The cell's own format; the template cell's applies when null. */
	public Present getPresent() {
		return present;
	}

	public void setPresent(Present present) {
		this.present = present;
	}

	public boolean isWrite() {
		return this instanceof WriteCellElement;
	}

	/** The value of the template cell, a Formula for a formula cell. */
	public Object getBoxValueFormula() {
		// Null when the cell has no node.
		return beFrom == null ? null : beFrom.get_ce_from().getValue();
	}

	public ExpandSource getLeftPE() {
		return beFrom == null ? null : beFrom.getLeftPE();
	}

	public ExpandSource getUpPE() {
		return beFrom == null ? null : beFrom.getUpPE();
	}

	/**
	 * Unlike the other getters, this one needs a node: a null beFrom throws.
	 */
	public ColumnRow getColumnRowFrom() {
		return beFrom.getColumnRowFrom();
	}

	public List<BoxCell> getResultBoxCE() {
		// As an expand source, a cell's result is just itself.
		return Collections.singletonList(this);
	}
}
