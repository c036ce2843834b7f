package com.fr.report.core.layer;

import com.fr.report.cell.CellElement;
import com.fr.report.core.reserve.RelationElem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The formula relations of one result cell: the cells whose formulas read it (recomputed when it
 * changes) and the cells its own formula reads.
 */
public class CellFormulaRelation {
	/** The cell of this relation, once formulas reading it are recorded. */
	private CellElement owner;
	/** The cells this cell's formula reads. */
	private Set<RelationElem> precedents;
	/** The cells whose formulas read this cell. */
	private List<RelationElem> dependents;

	public CellElement getOwner() {
		return owner;
	}

	public void setOwner(CellElement owner) {
		this.owner = owner;
	}

	/** Records a cell this cell's formula reads. */
	public void addPrecedent(CellElement cell, int sheetIndex) {
		if (precedents == null) {
			precedents = new LinkedHashSet<RelationElem>();
		}
		precedents.add(new RelationElem(sheetIndex, cell));
	}

	/** Records a cell whose formula reads this cell. */
	public void addDependentCell(CellElement cell, int sheetIndex) {
		addDependent(new RelationElem(sheetIndex, cell));
	}

	public void addDependent(RelationElem elem) {
		if (dependents == null) {
			dependents = new ArrayList<RelationElem>();
		}
		if (!dependents.contains(elem)) {
			dependents.add(elem);
		}
	}

	/** The cells whose formulas read this cell, or null. */
	public List getDependents() {
		return dependents;
	}

	/** The same cells as a set, or null. */
	public Set getRelatedCells() {
		return dependents == null ? null : new LinkedHashSet<RelationElem>(dependents);
	}

	/** The cells this cell's formula reads, or null. */
	public Set getPrecedents() {
		return precedents;
	}

	/** The same cells as a list, or null. */
	public List getDependOnWho() {
		return precedents == null ? null : new ArrayList<RelationElem>(precedents);
	}

	public void clearPrecedents() {
		precedents = null;
	}
}
