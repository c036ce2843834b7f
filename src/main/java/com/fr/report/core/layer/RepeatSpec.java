package com.fr.report.core.layer;

/**
 * How the opposite band of a report-column page is repeated when its indexes belong to template
 * groups: each group's copies for the added pages sit together, so an index moves by the extra
 * span once per earlier index of its own group.
 */
public class RepeatSpec {
	private int extraSpan;
	private int groupCount;
	private int[] groups;
	private int start;
	private int maxOrdinal;

	public RepeatSpec() {
	}

	/**
	 * groups is indexed by band index and must reach every index passed to getOrdinal.
	 */
	public RepeatSpec(int extraSpan, int groupCount, int[] groups, int start, int end, int maxOrdinal) {
		this.extraSpan = extraSpan;
		this.groupCount = groupCount;
		this.groups = groups;
		this.start = start;
		this.maxOrdinal = maxOrdinal;
	}

	public int getExtraSpan() {
		return extraSpan;
	}

	public int getGroupCount() {
		return groupCount;
	}

	public int getMaxOrdinal() {
		return maxOrdinal;
	}

	/**
	 * The number of indexes of the same group in front of index inside the band (0 for the first).
	 */
	public int getOrdinal(int index) {
		int ordinal = 0;
		// Counts from start, or from 0 when start is negative. With groups {5,7,5,5} and start 0,
		// index 3 has ordinal 2.
		for (int i = Math.max(start, 0); i < index; i++) {
			if (groups[i] == groups[index]) {
				ordinal++;
			}
		}
		return ordinal;
	}
}
