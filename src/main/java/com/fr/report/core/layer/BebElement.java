package com.fr.report.core.layer;

import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.core.box.BoxElement;
import com.fr.report.core.box.BoxElementBox;
import com.fr.report.elementcase.TemplateElementCase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
		// The list is kept, not copied, so attach and addExpandBoxes add to the caller's list.
		// Every node in it is pointed back at this element.
		this.nodes = nodes;
		for (int i = 0, len = nodes.size(); i < len; i++) {
			((BoxRelationNode) nodes.get(i)).bebElement = this;
		}
	}

	public void attach(BoxRelationNode node) {
		// Unlike setRelations and addExpandBoxes, this leaves the node's bebElement as it is.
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

	/**
	 * The boxes of this cell: one per copy across its expansion (its nodes under one up parent for
	 * a cell expanded down, under one left parent otherwise), each holding the cells of those nodes
	 * along it; null when it has none.
	 */
	public BoxElement[] getSonBoxElement() {
		if (nodes == null || nodes.isEmpty()) {
			return null;
		}
		// A cell with no expand attribute, or any direction other than top to bottom, is grouped
		// by its left parent.
		boolean down = getCellExpandAttr() != null && getCellExpandAttr().getDirection() == CellExpandAttr.TOP_TO_BOTTOM;
		Map<ExpandSource, BoxRelationNode> boxes = new LinkedHashMap<ExpandSource, BoxRelationNode>();
		for (int i = 0, len = nodes.size(); i < len; i++) {
			BoxRelationNode node = nodes.get(i);
			// Nodes with the same parent key share one box, and boxes keep the order their parent
			// was first met. A null parent is a valid key, so all parentless nodes share one box.
			BoxRelationNode box = boxes.get(down ? node.upCell : node.leftCell);
			if (box == null) {
				box = new BoxRelationNode(node.leftCell, node.upCell);
				box.bebElement = this;
				boxes.put(down ? node.upCell : node.leftCell, box);
			}
			// Nodes not yet computed add no cells. A box whose nodes are all uncomputed keeps a
			// null cell list.
			if (node.boxCEList != null) {
				box.boxCEList = box.boxCEList == null ? new ArrayList<BoxCell>() : box.boxCEList;
				box.boxCEList.addAll(node.boxCEList);
			}
		}
		return boxes.values().toArray(new BoxElement[boxes.size()]);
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
