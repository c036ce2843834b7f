package com.fr.report.core.layer;

import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.core.box.BoxElement;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.elementcase.TemplateElementCase;

import java.util.List;

/**
 * The expansion of one template cell: the template cell and its relation nodes, one per
 * combination of parent cells it is made under.
 */
public class BebElement extends BoxElementBox {
	final TemplateCellElement templateCellElement;
	private List<BoxRelationNode> nodes;
	private TemplateElementCase elementCase;

	public BebElement(List nodes, TemplateCellElement templateCellElement) {
		this.templateCellElement = templateCellElement;
		setRelations(nodes);
	}

	public void bindElementCase(TemplateElementCase elementCase) {
		this.elementCase = elementCase;
	}

	public List<BoxRelationNode> getBoxNodes() {
		return nodes;
	}

	/** Takes the nodes as this cell's nodes. */
	public void setRelations(List nodes) {
		this.nodes = nodes;
		for (int i = 0, len = nodes.size(); i < len; i++) {
			((BoxRelationNode) nodes.get(i)).bebElement = this;
		}
	}

	public void attach(BoxRelationNode node) {
		nodes.add(node);
	}

	/** Adds nodes made for rows appended while writing. */
	public void addExpandBoxes(List added) {
		for (int i = 0, len = added.size(); i < len; i++) {
			BoxRelationNode node = (BoxRelationNode) added.get(i);
			node.bebElement = this;
			nodes.add(node);
		}
	}

	/** The boxes of this cell, its relation nodes; null when it has none. */
	public BoxElement[] getSonBoxElement() {
		return nodes == null || nodes.isEmpty() ? null : nodes.toArray(new BoxElement[nodes.size()]);
	}

	public int getRowIndex() {
		return templateCellElement.getRow();
	}

	public int getColumnIndex() {
		return templateCellElement.getColumn();
	}

	/** The value of the template cell (a DSColumn, a Formula...). */
	public Object getCellValue() {
		return templateCellElement.getValue();
	}

	public CellExpandAttr getCellExpandAttr() {
		return templateCellElement.getCellExpandAttr();
	}
}
