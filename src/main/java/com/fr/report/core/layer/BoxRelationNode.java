package com.fr.report.core.layer;

import com.fr.general.data.DataModel;
import com.fr.report.core.box.BoxElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.core.SubReport;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.DeathCycleException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance of a template cell in the expansion: the cell under given left and up parents (the
 * parents' result cells, or their nodes while those are not expanded yet). Computing it gives its
 * result cells; its sons are then made again under each of them.
 */
public class BoxRelationNode implements ExpandSource, BoxElement, Cloneable {
	/** The left parent: a result cell, or the parent's node before it is expanded. */
	public ExpandSource leftCell;
	/** The up parent, as the left one. */
	public ExpandSource upCell;
	/** The result cells, null until computed. */
	public List<BoxCell> boxCEList;
	/** One slot per genealogy son of the template cell: the son's node it was first made with. */
	public BoxRelationNode[] sonBeList;
	/** The nodes made under this node's result cells. */
	public BoxRelationNode[] relationArray;
	public BebElement bebElement;
	private String sourceDSName;
	private DataModel sourceResultSet;

	public BoxRelationNode(ExpandSource leftCell, ExpandSource upCell) {
		this.leftCell = leftCell;
		this.upCell = upCell;
	}

	public TemplateCellElement get_ce_from() {
		// bebElement must be set; getColumnRowFrom and getDepth depend on it too.
		return bebElement.templateCellElement;
	}

	public ColumnRow getColumnRowFrom() {
		TemplateCellElement ce = get_ce_from();
		return ColumnRow.valueOf(ce.getColumn(), ce.getRow());
	}

	public BebElement getBEB() {
		return bebElement;
	}

	public void setBEB(BebElement bebElement) {
		this.bebElement = bebElement;
	}

	public ExpandSource getLeftPE() {
		return leftCell;
	}

	public ExpandSource getUpPE() {
		return upCell;
	}

	/** The node hangs off the cell's left side from now on. */
	public void setLeftPE(BoxCell cell) {
		this.leftCell = cell;
		if (cell != null) {
			cell.addLeftSonBe(this);
		}
	}

	public void setUpPE(BoxCell cell) {
		this.upCell = cell;
	}

	public List<BoxCell> getResultBoxCE() {
		return boxCEList;
	}

	public void setSourceDSName(String sourceDSName) {
		this.sourceDSName = sourceDSName;
	}

	public String sourceDSName() {
		return sourceDSName;
	}

	public void setSourceResultSet(DataModel sourceResultSet) {
		this.sourceResultSet = sourceResultSet;
	}

	/** The data model the cells' rows index, when the node was made from a data column. */
	public DataModel sourceResultSet() {
		return sourceResultSet;
	}

	/** The position of this node among the nodes of its template cell. */
	public int getDepth() {
		// Gives -1 when the node is not in its element's list, which is true of derived copies
		// until they are added. The search is linear.
		return bebElement.getBoxNodes().indexOf(this);
	}

	/** Takes the cells as this node's result, numbered from 1. */
	public void cc_ce_array(List cells) {
		// Replaces any earlier result, so numbering starts again at 1.
		boxCEList = new ArrayList<BoxCell>();
		insert_more_ce(cells);
	}

	public void insert_more_ce(List cells) {
		for (int i = 0, len = cells == null ? 0 : cells.size(); i < len; i++) {
			insert_more_ce((BoxCell) cells.get(i));
		}
	}

	public void insert_more_ce(BoxCell cell) {
		if (boxCEList == null) {
			boxCEList = new ArrayList<BoxCell>();
		}
		boxCEList.add(cell);
		// The cell moves to this node. Its index is the list size after adding, so indexes run 1,
		// 2, 3... in insertion order.
		cell.setBeFrom(this);
		cell.mark_result_index(boxCEList.size());
	}

	/**
	 * The result cells, computed on first request: a data column through its data set, a
	 * sub-report by running it, anything else as a value or formula. The node is the current
	 * source (top of the stack) while it computes; a node asked for again while computing is a
	 * cycle.
	 */
	public List<BoxCell> cc_ce_array(Calculator calculator, Set computing, LinkedList stack, PageContext context) {
		// A computed result is cached. An empty result is cached too, because a null cell list
		// from a handler becomes an empty list below.
		if (boxCEList != null) {
			return boxCEList;
		}
		// add fails only when this node is already being computed higher up the call chain, which
		// means a cell depends on itself.
		if (!computing.add(this)) {
			throw new DeathCycleException("cycle at " + getColumnRowFrom());
		}
		// The finally block clears the stack and the computing set even on failure. boxCEList then
		// stays null, so a later call computes again.
		stack.add(this);
		try {
			((Map) calculator.getAttribute(PageContext.BE_CC_ROWS_MAP)).put(this, parentRows());
			Object value = get_ce_from().getValue();
			List cells;
			if (value instanceof DSColumn) {
				cells = context.dealWithBEDSColumn(this, (DSColumn) value);
			} else if (value instanceof SubReport) {
				cells = context.dealWithSubReport(this, (SubReport) value);
			} else {
				cells = context.dealWithBENormal(this, value);
			}
			// A handler may fill boxCEList itself through insert_more_ce; its return value is then
			// ignored.
			if (boxCEList == null) {
				cc_ce_array(cells);
			}
		} finally {
			stack.removeLast();
			computing.remove(this);
		}
		return boxCEList;
	}

	/** The data rows of the nearest parent cell made from data (left first), or null. */
	private int[] parentRows() {
		// When both parents come from data, the left parent's rows win.
		if (leftCell instanceof ValueBoxCell) {
			return ((ValueBoxCell) leftCell).getRows();
		}
		return upCell instanceof ValueBoxCell ? ((ValueBoxCell) upCell).getRows() : null;
	}

	/**
	 * Makes the sons again under each of the first count result cells: every son node standing on
	 * this node is replaced by one node per cell, and the nodes standing on a replaced node are
	 * replaced in turn. map receives each replaced node with its replacements; entries receives
	 * the new node list of each son's template cell.
	 */
	void expandRelations(Map map, int count, Map entries) {
		// boxCEList must be computed and hold at least count cells. The sublist is copied, so
		// later changes to boxCEList do not reach the replacements.
		replaceSons(this, new ArrayList<ExpandSource>(boxCEList.subList(0, count)), map, entries);
	}

	private static void replaceSons(BoxRelationNode parent, List<? extends ExpandSource> parts, Map map, Map entries) {
		if (parent.sonBeList == null) {
			return;
		}
		Set done = new HashSet();
		for (int s = 0; s < parent.sonBeList.length; s++) {
			BoxRelationNode son = parent.sonBeList[s];
			// done is keyed on the template cell, so each son cell is handled once even when
			// several slots point to it.
			if (son == null || son.bebElement == null || !done.add(son.bebElement)) {
				continue;
			}
			TemplateCellElement tce = son.get_ce_from();
			// entries is shared across the recursion. Each template cell's node list is copied
			// once from its element, and all later replacements edit that copy; the element's own
			// list is not changed here.
			List nodes = (List) entries.get(tce);
			if (nodes == null) {
				nodes = new ArrayList(son.bebElement.getBoxNodes());
				entries.put(tce, nodes);
			}
			for (int i = 0; i < nodes.size(); i++) {
				BoxRelationNode e = (BoxRelationNode) nodes.get(i);
				// Only nodes that stand on this parent, on either side, are replaced.
				if (e.leftCell != parent && e.upCell != parent) {
					continue;
				}
				List made = new ArrayList(parts.size());
				for (int p = 0; p < parts.size(); p++) {
					// A node with this parent on both sides gets the same p-th part on both sides,
					// not every pairing of parts.
					made.add(e.derive(e.leftCell == parent ? parts.get(p) : e.leftCell,
							e.upCell == parent ? parts.get(p) : e.upCell));
				}
				nodes.remove(i);
				nodes.addAll(i, made);
				// Skips past the inserted nodes. Example: 3 parts at i = 2 fill 2..4, i becomes 4,
				// and the loop goes on at 5. With no parts, i drops by 1 so the node that moved
				// into slot i is still visited.
				i += made.size() - 1;
				map.put(e, new RelationList(made));
				// The sons of the replaced node now stand on its replacements, so they are
				// replaced in turn.
				replaceSons(e, made, map, entries);
			}
		}
	}

	/** A not yet computed copy of this node (of the same kind) under other parents. */
	private BoxRelationNode derive(ExpandSource left, ExpandSource up) {
		try {
			// The clone is shallow: sonBeList and bebElement are shared with this node, and the
			// copy is not added to the element's node list.
			BoxRelationNode node = (BoxRelationNode) clone();
			node.leftCell = left;
			node.upCell = up;
			node.boxCEList = null;
			node.relationArray = null;
			node.sourceDSName = null;
			node.sourceResultSet = null;
			return node;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The result row of template row index for this node, found next to its left parent's row. */
	public int getRowIndex(int index, PageContext.PageSource source) {
		// A left parent that is not a placed cell gives -1, which searches from the template row
		// itself.
		return findIndex(leftCell instanceof BoxCell ? ((BoxCell) leftCell).getRow() : -1, index, source.getRowIndexes());
	}

	/** The result column of template column index, found next to the up parent's column. */
	public int getColumnIndex(int index, PageContext.PageSource source) {
		return findIndex(upCell instanceof BoxCell ? ((BoxCell) upCell).getColumn() : -1, index, source.getColumnIndexes());
	}

	/**
	 * indexes maps each result position to its template index. The result is a position holding
	 * index, or index itself when none is found.
	 */
	private static int findIndex(int slot, int index, int[] indexes) {
		if (slot < 0 || slot >= indexes.length) {
			// Without a usable parent slot, this takes the first position at or after index that
			// holds it.
			for (int i = Math.max(index, 0); i < indexes.length; i++) {
				if (indexes[i] == index) {
					return i;
				}
			}
			return index;
		}
		// The search starts as far from the parent's slot as the template indexes differ, then
		// walks away from the slot. Example: indexes {0,1,1,1,2}, slot 1, index 2: it starts at 2
		// and finds 4.
		int step = index >= indexes[slot] ? 1 : -1;
		for (int i = slot + index - indexes[slot]; i >= 0 && i < indexes.length; i += step) {
			if (indexes[i] == index) {
				return i;
			}
		}
		return index;
	}
}
