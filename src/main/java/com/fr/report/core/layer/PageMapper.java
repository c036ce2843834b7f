package com.fr.report.core.layer;

import java.util.List;

/**
 * Maps between template and result indexes of an expanded grid along one direction: ROW leads
 * with the rows (the opposite direction is the columns), COLUMN with the columns.
 */
public abstract class PageMapper {

	public static final PageMapper ROW = new PageMapper() {
		public int[] getIndexes(PageContext.PageSource source) {
			return source.getRowIndexes();
		}

		public int[] getGroupIds(PageContext.PageSource source) {
			return source.getColumnIndexes();
		}

		public void applySpans(PageContext.PageSource source, List ranges) {
			source.expandRows(ranges);
		}

		// ROW reads the array as [row][column].
		public BoxCell getCellAt(BoxCell[][] cells, int index, int oppositeIndex) {
			return cells[index][oppositeIndex];
		}

		public void setCellAt(BoxCell[][] cells, int index, int oppositeIndex, BoxCell cell) {
			cells[index][oppositeIndex] = cell;
		}
	};

	public static final PageMapper COLUMN = new PageMapper() {
		public int[] getIndexes(PageContext.PageSource source) {
			return source.getColumnIndexes();
		}

		public int[] getGroupIds(PageContext.PageSource source) {
			return source.getRowIndexes();
		}

		public void applySpans(PageContext.PageSource source, List ranges) {
			source.expandColumns(ranges);
		}

		// COLUMN swaps the indexes, so the same calling code walks columns:
		// cells[oppositeIndex][index].
		public BoxCell getCellAt(BoxCell[][] cells, int index, int oppositeIndex) {
			return cells[oppositeIndex][index];
		}

		public void setCellAt(BoxCell[][] cells, int index, int oppositeIndex, BoxCell cell) {
			cells[oppositeIndex][index] = cell;
		}
	};

	/** The template index of each result index along this direction. */
	public abstract int[] getIndexes(PageContext.PageSource source);

	/** The template index of each result index along the opposite direction. */
	public abstract int[] getGroupIds(PageContext.PageSource source);

	/** Inserts the copies of each {insert position, start, end, repeat count} along this direction. */
	public abstract void applySpans(PageContext.PageSource source, List ranges);

	public abstract BoxCell getCellAt(BoxCell[][] cells, int index, int oppositeIndex);

	public abstract void setCellAt(BoxCell[][] cells, int index, int oppositeIndex, BoxCell cell);

	/**
	 * The result index of a template index along this direction: the first one made from it (or
	 * from a later one) for a start, the last one made from it (or an earlier one) for an end.
	 */
	public int toPageIndex(PageContext.PageSource source, int index, boolean start) {
		return toResultIndex(getIndexes(source), index, start);
	}

	/**
	 * The same search, run along the opposite direction.
	 */
	public int toOppoPageIndex(PageContext.PageSource source, int index, boolean start) {
		return toResultIndex(getGroupIds(source), index, start);
	}

	/**
	 * A linear scan for the first (start) or last (end) match. With ascending indexes {0,1,1,1,2},
	 * template 1 maps to 1 for a start and 3 for an end.
	 */
	private static int toResultIndex(int[] indexes, int index, boolean start) {
		if (start) {
			for (int i = 0; i < indexes.length; i++) {
				if (indexes[i] >= index) {
					return i;
				}
			}
			// Nothing at or after the index gives the length, one past the last result index.
			return indexes.length;
		}
		for (int i = indexes.length - 1; i >= 0; i--) {
			if (indexes[i] <= index) {
				return i;
			}
		}
		// Nothing at or before the index gives -1.
		return -1;
	}
}
