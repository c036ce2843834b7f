package com.fr.base;

import java.util.ArrayList;
import java.util.List;

import com.fr.stable.unit.FU;
import com.fr.stable.unit.UNIT;

/**
 * The widths of the columns (or heights of the rows) of a sheet: a size per index, the default
 * size for the indexes never set.
 */
public class DynamicUnitList {
	private final UNIT defaultUnit;
	/**
	 * A null entry stands for the default size.
	 */
	private final List<UNIT> units = new ArrayList<UNIT>();

	public DynamicUnitList(UNIT defaultUnit) {
		this.defaultUnit = defaultUnit;
	}

	/** The number of indexes with a size of their own (set, or inserted before one set). */
	public int size() {
		return units.size();
	}

	public UNIT get(int index) {
		UNIT unit = index >= 0 && index < units.size() ? units.get(index) : null;
		return unit == null ? defaultUnit : unit;
	}

	public void set(int index, UNIT unit) {
		// Pads with nulls, which read as the default. A negative index fails in units.set.
		while (units.size() <= index) {
			units.add(null);
		}
		units.set(index, unit);
	}

	/**
	 * Sets the size in FU.
	 */
	public void setToFU(int index, long fu) {
		set(index, FU.getInstance(fu));
	}

	/** Inserts an index of the default size at the index, moving the later sizes on by one. */
	public void insert(int index) {
		// At or past the end nothing moves: those indexes already read the default.
		if (index < units.size()) {
			units.add(index, null);
		}
	}

	/** Removes the index, moving the later sizes back by one. */
	public void remove(int index) {
		// An index out of range is ignored.
		if (index >= 0 && index < units.size()) {
			units.remove(index);
		}
	}

	/** The sum of the sizes from index `from` up to (not including) `to`; negative when to < from. */
	public UNIT getRangeValue(int from, int to) {
		if (to < from) {
			return FU.getInstance(-getRangeValue(to, from).toFU());
		}
		long sum = 0;
		for (int i = from; i < to; i++) {
			// Summed as long FU, so the sum of many sizes is not rounded.
			sum += get(i).toFU();
		}
		return FU.getInstance(sum);
	}

	/** The sum of the first `to` sizes. */
	public UNIT getRangeValueFromZero(int to) {
		return getRangeValue(0, to);
	}
}
