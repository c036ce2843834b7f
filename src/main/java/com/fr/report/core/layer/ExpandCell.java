package com.fr.report.core.layer;

import com.fr.report.cell.TemplateCellElement;

import java.util.List;

/**
 * A template cell in the genealogy of the expansion: its left and up parent cells and the cells
 * whose parent it is.
 */
public class ExpandCell {
	public final TemplateCellElement templateCellElement;
	public final ExpandCell leftParent;
	public final ExpandCell upParent;
	public List<ExpandCell> sons;

	public ExpandCell(TemplateCellElement templateCellElement, ExpandCell leftParent, ExpandCell upParent) {
		this.templateCellElement = templateCellElement;
		this.leftParent = leftParent;
		this.upParent = upParent;
	}

	/** The template area covered by this cell and all its descendants. */
	public ExpandRange getRange() {
		// Starts inverted so the first cell sets every bound: min against MAX_VALUE, max against
		// -1.
		int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
		cover(r);
		return new ExpandRange(r[0], r[1], r[2], r[3]);
	}

	private void cover(int[] r) {
		TemplateCellElement ce = templateCellElement;
		r[0] = Math.min(r[0], ce.getColumn());
		r[1] = Math.min(r[1], ce.getRow());
		// Spans widen the area to the right and down: a cell at column 2 spanning 3 columns
		// reaches column 4.
		r[2] = Math.max(r[2], ce.getColumn() + ce.getColumnSpan() - 1);
		r[3] = Math.max(r[3], ce.getRow() + ce.getRowSpan() - 1);
		// sons stays null until it is set, and then this cell covers only itself.
		for (int i = 0, len = sons == null ? 0 : sons.size(); i < len; i++) {
			sons.get(i).cover(r);
		}
	}
}
