package com.fr.report.core.layer;

import java.util.Comparator;

/**
 * Reads the band of a cell group along one expansion direction: ROW for cells expanding down
 * (their band is rows), COLUMN for cells expanding across.
 */
public abstract class BoundsHelper {

	public static final BoundsHelper ROW = new BoundsHelper() {
		public int getStart(CellGroup group) {
			return group.top;
		}

		public int getEnd(CellGroup group) {
			return group.bottom;
		}

		// Example: row 5, with 2 rows inserted before it, copy 1 gives row 8. The column stays the
		// same.
		public int getRow(CellGroup group, int shift, int offset) {
			return group.row + shift + offset;
		}

		public int getColumn(CellGroup group, int shift, int offset) {
			return group.column;
		}
	};

	public static final BoundsHelper COLUMN = new BoundsHelper() {
		public int getStart(CellGroup group) {
			return group.left;
		}

		public int getEnd(CellGroup group) {
			return group.right;
		}

		public int getRow(CellGroup group, int shift, int offset) {
			return group.row;
		}

		public int getColumn(CellGroup group, int shift, int offset) {
			return group.column + shift + offset;
		}
	};

	/** Orders groups by the start of their band. */
	public Comparator getComparator() {
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				// Ascending by band start; groups that start at the same place compare equal.
				return getStart((CellGroup) o1) - getStart((CellGroup) o2);
			}
		};
	}

	public abstract int getStart(CellGroup group);

	public abstract int getEnd(CellGroup group);

	/** The result row of the group's cell when shift units were inserted before it and it is copy offset. */
	public abstract int getRow(CellGroup group, int shift, int offset);

	public abstract int getColumn(CellGroup group, int shift, int offset);
}
