package com.fr.report.core.layer;

import com.fr.report.cell.CellElement;
import com.fr.report.core.reserve.RelationElem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The formula relations of one result cell, named as the callers use them: the precedents are the
 * cells whose formulas read it (recomputed when it changes), the dependents the cells its own
 * formula reads.
 */
public class CellFormulaRelation {
	/** The cell of this relation, once formulas reading it are recorded. */
	private CellElement owner;
	/** The cells whose formulas read this cell. */
	private List<RelationElem> precedents;
	/** The cells this cell's formula reads. */
	private Set<RelationElem> dependents;

	public CellElement getOwner() {
		return owner;
	}

	public void setOwner(CellElement owner) {
		this.owner = owner;
	}

	/** Records a cell this cell's formula reads. */
	public void addPrecedent(CellElement cell, int sheetIndex) {
		if (dependents == null) {
			dependents = new LinkedHashSet<RelationElem>();
		}
		// Repeats are dropped by RelationElem equality, and the first-recorded order is kept.
		dependents.add(new RelationElem(sheetIndex, cell));
	}

	/** Records a cell whose formula reads this cell. */
	public void addDependentCell(CellElement cell, int sheetIndex) {
		addDependent(new RelationElem(sheetIndex, cell));
	}

	/** Records a cell whose formula reads this cell, once. */
	public void addDependent(RelationElem elem) {
		if (precedents == null) {
			precedents = new ArrayList<RelationElem>();
		}
		// The list is kept free of repeats by a linear check.
		if (!precedents.contains(elem)) {
			precedents.add(elem);
		}
	}

	/** The cells whose formulas read this cell, or null. */
	public List getPrecedents() {
		return precedents;
	}

	/** The same cells as a set, or null. */
	public Set getRelatedCells() {
		// A fresh copy; changing it does not touch this relation.
		return precedents == null ? null : new LinkedHashSet<RelationElem>(precedents);
	}

	/** The cells this cell's formula reads, or null. */
	public Set getDependents() {
		// The live set, not a copy.
		return dependents;
	}

	/** The same cells as a list, or null. */
	public List getDependOnWho() {
		// A fresh copy, in recorded order.
		return dependents == null ? null : new ArrayList<RelationElem>(dependents);
	}

	/** Forgets the cells this cell's formula reads. */
	public void clearDependents() {
		// The cells that read this one are kept.
		dependents = null;
	}
}
