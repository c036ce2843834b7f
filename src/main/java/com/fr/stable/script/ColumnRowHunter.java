/*
 * Gathers, without duplicates and in first-seen order, every cell inside the cell ranges handed to
 * hunt; other atoms are ignored.
 */
package com.fr.stable.script;

import com.fr.stable.ColumnRow;

import java.util.LinkedHashSet;
import java.util.Set;

/** Collects the cells that the cell ranges of a formula cover. */
public class ColumnRowHunter {
	private Set<ColumnRow> booty = new LinkedHashSet<ColumnRow>();

	public void hunt(Atom atom) {
		if (atom instanceof ColumnRowRange) {
			ColumnRowRange range = (ColumnRowRange) atom;
			int[] bounds = range.getBounds();
			// Bounds {2, 5, 2, 3} add columns 2 to 3 by rows 5 to 7: six cells.
			for (int c = bounds[0]; c < bounds[0] + bounds[2]; c++) {
				for (int r = bounds[1]; r < bounds[1] + bounds[3]; r++) {
					booty.add(ColumnRow.valueOf(c, r));
				}
			}
		}
	}

	public ColumnRow[] getColumnRowBooty() {
		return booty.toArray(new ColumnRow[booty.size()]);
	}
}
