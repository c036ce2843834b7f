/*
 * Folds a paginated result sheet: the units between a start and an end index (rows when
 * horizontal, as the row-size handling shows) are cut into pages of pageSize units, and each later
 * page is placed beside the first along the opposite axis, shifted by one width of the opposite
 * range per page. paginateWithTemplate maps template indexes to page indexes, drops zero-size
 * units inside the range, then repeatPages routes each cell by whether it lies before, inside or
 * after the range. paginate does the same without a template, using the whole opposite axis as the
 * repeated block. The instance fields are written by paginateWithTemplate and read by the
 * template-path helpers, so those helpers run only after it sets them. Cells that must stretch
 * over all pages are collected in expandedCells and spanCells and resized by layoutGroups after
 * every cell is placed.
 */
package com.fr.report.core.layer;

import com.fr.base.DynamicUnitList;
import com.fr.base.FRContext;
import com.fr.cache.list.IntList;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.CellHelper;
import com.fr.report.cell.DefaultPageCellElement;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cellcase.CellElementCaseHelper;
import com.fr.report.cellcase.DefaultCellCase;
import com.fr.report.core.layer.PageContext.PageHelpers;
import com.fr.report.core.layer.PageContext.PageSource;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.stable.WorkSheetAttr;
import com.fr.report.worksheet.PageRWorkSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * a cells expander with template,a cells expander without template
 */
public class PageCellExpander {
	/**
	 * Non-expandable cells lying before the range and inside the opposite range; layoutGroups
	 * later adds stretched copies of them covering all pages.
	 */
	private List<CellElement> expandedCells = new ArrayList<CellElement>();
	/**
	 * Cells after the range end and inside the opposite range, handled like expandedCells when the
	 * sheet is not expandable.
	 */
	private List<CellElement> spanCells = new ArrayList<CellElement>();

	/**
	 * True when attr direction is 0; then the paginated index is the row, since copyCellsInRange
	 * applies start..end to rows and expandSpanningCell adjusts row heights at the page slot.
	 */
	private boolean horizontal;
	// end index both contained
	private int startIndex;
	/**
	 * Holds the template index until paginateWithTemplate maps it with toPageIndex.
	 */
	private int endIndex;

	/**
	 * Units per page: maxCount when positive, else derived from count as a number of pages, else
	 * -1. Example: range 0..9 with count 3 gives 9/3+1 = 4 units per page.
	 */
	private int pageSize; // maxCount or count , maxCount priority.

	private int oppoStartIndex;
	/**
	 * This opposite range is what gets copied once per page.
	 */
	private int oppoEndIndex; // oppo begin index both contained

	/**
	 * Set by hasExpandableAcrossRange; when true, cells inside the opposite range are moved by
	 * group ordinals from RepeatSpec instead of being stretched by layoutGroups.
	 */
	private boolean expandable; // expand cell with template the same expand

	/**
	 * Pages in the range, (endIndex - startIndex) / pageSize + 1; range 0..9 with pageSize 4 gives
	 * 3.
	 */
	private int pageCount;
	/**
	 * Width of the opposite range; page k is shifted by k times this amount.
	 */
	private int oppoSpan;
	/**
	 * Units on the last page when nonzero: range 0..9 with pageSize 4 gives 10 % 4 = 2, so slots 2
	 * and 3 of the last page stay empty.
	 */
	private int remainder;

	/**
	 * Template-driven entry point. horizontal must be set before hasExpandableAcrossRange, which
	 * reads it, and the range is mapped to page indexes only afterwards. The sheet is returned
	 * untouched when the mapped range is one unit; otherwise copyCellsInRange always runs and
	 * pages are folded only when pageSize is positive.
	 */
	public PageRWorkSheet paginateWithTemplate(PageRWorkSheet sheet, WorkSheetAttr attr, PageSource source, PageHelpers helpers,  TemplateElementCase tec) {
		PageMapper mapper = helpers.getPageMapper();
		byte direction = attr.getDirection();
		horizontal = direction == 0;
		// The copy list in attr holds template indexes; findIndexesToCopy turns them into page
		// indexes using the mapper's index table.
		IntList copyIndexes = findIndexesToCopy(attr, mapper.getIndexes(source));

		startIndex = attr.getStartIndex();

		endIndex = attr.getEndIndex();
		oppoStartIndex = attr.getOppoStartIndex();
		oppoEndIndex = attr.getOppoEndIndex();
		// Runs before the mapping below, so the opposite bounds it compares with are still
		// template coordinates.
		expandable = hasExpandableAcrossRange(tec, direction);

		startIndex = mapper.toPageIndex(source, startIndex, true);
		endIndex = mapper.toPageIndex(source, endIndex, false);
		// A single-unit range leaves nothing to split into pages.
		if (startIndex == endIndex) {
			return sheet;
		}
		oppoStartIndex = mapper.toOppoPageIndex(source, oppoStartIndex, true);
		oppoEndIndex = mapper.toOppoPageIndex(source, oppoEndIndex, false);

		this.pageSize = calcPageCount(attr);
		sheet = copyCellsInRange(sheet, helpers.getCellHelper());
		// pageSize is -1 when neither maxCount nor count is positive, so the sheet comes back with
		// only its zero-size units collapsed.
		return pageSize > 0 ? repeatPages(sheet, source, copyIndexes, attr, helpers) : sheet;
	}

	/**
	 * Builds a cell-less copy, drops zero-size rows and columns inside the range together with
	 * their cells, and shifts the remaining in-range cells back over the removed units. Cells
	 * outside the range keep their positions.
	 */
	private PageRWorkSheet copyCellsInRange(PageRWorkSheet sheet, CellHelper helper) {
		PageRWorkSheet newSheet = cloneEmptySheet(sheet);
		Iterator iterator = sheet.cellIterator();

		int start = this.startIndex;
		int end = this.endIndex;
		int oppoStart = this.oppoStartIndex;
		int oppoEnd = this.oppoEndIndex;
		// When vertical the paginated index runs along columns, so the two ranges are swapped to
		// keep the row range applied to rows.
		if (!horizontal) {
			start = this.oppoStartIndex;
			end = this.oppoEndIndex;
			oppoStart = this.startIndex;
			oppoEnd = this.endIndex;
		}

		// Sizes are removed from the new sheet's lists while the flags keep the original
		// positions, so cells are looked up in the flags before being shifted.
		int[] rowKeep = collapseZeroUnits(newSheet.getRowHeightList_DEC(), sheet.getRowCount(), start, end);
		int[] colKeep = collapseZeroUnits(newSheet.getColumnWidthList_DEC(), sheet.getColumnCount(), oppoStart, oppoEnd);

		while (iterator.hasNext()) {
			ResultCellElement element = null;
			try {
				element = (ResultCellElement) ((ResultCellElement) iterator.next()).clone();
			} catch (CloneNotSupportedException ignore) {
			}
			int index = helper.getIndex(element);
			int oppositeIndex = helper.getOppositeIndex(element);
			int row = element.getRow();
			int column = element.getColumn();
			// The range test is made in index/opposite space, not row/column space.
			if (isOutOfRange(index, oppositeIndex)) {
				newSheet.addCellElement(element);
			} else {
				if (rowKeep[row] != 0 && colKeep[column] != 0) {
					// Subtracts the removed units before this position: flags [1,0,1,1] move a
					// cell at row 3 to row 2, while a cell at row 1 was dropped above.
					int newRow = row - countZeroUnits(rowKeep, row);
					int newColumn = column - countZeroUnits(colKeep, column);
					element.setRow(newRow);
					element.setColumn(newColumn);
					newSheet.addCellElement(element);
				}
			}
		}
		return newSheet;
	}

	/**
	 * All four bounds are inclusive.
	 */
	private boolean isOutOfRange(int index, int oppositeIndex) {
		return index < this.startIndex || index > this.endIndex || oppositeIndex > this.oppoEndIndex
				|| oppositeIndex < this.oppoStartIndex;
	}

	/**
	 * Returns one flag per unit, 0 for a zero-size unit within start..end and 1 otherwise, and
	 * removes those zero units from sizes.
	 */
	private int[] collapseZeroUnits(DynamicUnitList sizes, int count, int start, int end) {
		int[] flags = new int[count];
		IntList zeroIndexes = new IntList();
		for (int i = 0; i < count; i++) {
			if (isZeroInRange(start, end, i, sizes.get(i).equal_zero())) {
				flags[i] = 0;
				zeroIndexes.add(i);
			} else {
				flags[i] = 1;
			}
		}
		// Removing from the highest index down keeps the lower indexes valid while the list
		// shrinks.
		for (int i = zeroIndexes.size() - 1; i >= 0; i--) {
			sizes.remove(zeroIndexes.get(i));
		}
		return flags;
	}

	private boolean isZeroInRange(int start, int end, int index, boolean zero) {
		return zero && index >= start && index <= end;
	}

	/**
	 * Counts removed units strictly before position count.
	 */
	private int countZeroUnits(int []flags, int count) {
		int zeros = 0;
		for (int i = 0; i < count; i++) {
			if (flags[i] == 0) {
				zeros++;
			}
		}
		return zeros;
	}

	/**
	 * Despite its name this yields units per page; maxCount wins over count, and -1 means no
	 * pagination.
	 */
	private int calcPageCount(WorkSheetAttr attr) {
		if (attr.getMaxCount() > 0) {
			return attr.getMaxCount();
		} else {
			if (attr.getCount() > 0) {
				return (this.endIndex - this.startIndex) / attr.getCount() + 1;
			}
			return -1;
		}
	}

	/**
	 * Copies the opposite-range sizes to each later page slot, dispatches every cell, fills empty
	 * slots of a short last page, and finally stretches the collected cells. layoutGroups must
	 * come last because dispatchCell fills expandedCells and spanCells.
	 */
	private PageRWorkSheet repeatPages(PageRWorkSheet sheet, PageSource source, IntList copyIndexes,
									   WorkSheetAttr attr, PageHelpers helpers) {
		CellElementCaseHelper caseHelper = helpers.getCaseHelper();
		CellHelper cellHelper = helpers.getCellHelper();
		PageMapper mapper = helpers.getPageMapper();
		pageCount = (endIndex - startIndex) / pageSize + 1;
		// One page means no folding; the collapsed sheet is returned as is.
		if (pageCount == 1) {
			return sheet;
		}
		oppoSpan = oppoEndIndex - oppoStartIndex + 1;
		remainder = (endIndex - startIndex + 1) % pageSize;
		PageRWorkSheet newSheet = cloneEmptySheet(sheet);
		// The spec is built only when expandable; the non-expandable branches never read it.
		RepeatSpec spec = expandable ? createRepeatSpec(mapper, source): new RepeatSpec();
		DynamicUnitList sizeList = caseHelper.getSizeList(sheet);
		DynamicUnitList newSizeList = caseHelper.getSizeList(newSheet);
		for (int i = 1; i < pageCount; i++) {
			// Example: oppoStartIndex 2 and oppoSpan 3 copy sizes 2..4 to 5..7 for page 1 and to
			// 8..10 for page 2.
			for (int j = oppoStartIndex; j < oppoSpan + oppoStartIndex; j++) {
				newSizeList.set(j + i * oppoSpan, sizeList.get(j));
			}
		}
		Iterator iterator = sheet.cellIterator();
		while (iterator.hasNext()) {
			dispatchCell(cellHelper, newSheet, copyIndexes, sheet, (ResultCellElement) iterator.next(), spec);
		}
		// A short last page leaves slots remainder..pageSize-1 empty; they are filled only when
		// showBlank is set.
		if (remainder != 0 && attr.isShowBlank()) {
			fillBlankCells(helpers, sheet, newSheet, cellHelper, spec);
		}
		layoutGroups(cellHelper, newSheet, expandedCells);
		layoutGroups(cellHelper, newSheet, spanCells);
		return newSheet;
	}

	/**
	 * Groups cells by index (same row or column), keeping list order, and stretches each group
	 * with layoutGroup so together they cover pageCount copies of the opposite range.
	 */
	private void layoutGroups(CellHelper helper, PageRWorkSheet sheet, List<CellElement> cells) {
		HashMap map = new HashMap();
		for (int i = 0; i < cells.size(); i++) {
			CellElement element = cells.get(i);
			int index = helper.getIndex(element);
			if (map.containsKey(index)) {
				((List) map.get(index)).add(element);
			} else {
				List group = new ArrayList();
				group.add(element);
				map.put(index, group);
			}
		}
		Iterator<Map.Entry> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			layoutGroup(helper, sheet, (List) iterator.next().getValue());
		}
	}

	/**
	 * Gives each cell a share of the group width proportional to its opposite span, the last cell
	 * taking what rounding left over; the first and last cells in list order are treated as the
	 * group's outer edges. Example: pageCount 3, range 0..3, cells at 0 and 2 each spanning 2:
	 * groupSpan 12, the first stays at 0 spanning 6, the second moves to 2+4 = 6 spanning 6.
	 */
	private void layoutGroup(CellHelper helper, PageRWorkSheet sheet, List<CellElement> group) {
		int span = 0;
		int leadingPart = 0;
		int trailingPart = 0;
		int size = group.size();
		for (int k = 0; k < size; k++) {
			CellElement element = group.get(k);
			int oppoSpan = helper.getOppositeSpan(element);
			if (k == 0) {
				// How far the first cell begins after the range start; subtracted because the
				// group starts where that cell does.
				leadingPart = helper.getOppositeIndex(element) - oppoStartIndex;
			}
			if (k == size - 1) {
				// How far the last cell reaches past the range end, kept beyond the widened area.
				trailingPart = helper.getOppositeIndex(element) + oppoSpan - 1 - oppoEndIndex;
			}
			span += oppoSpan;
		}
		int groupSpan = pageCount * this.oppoSpan - leadingPart + trailingPart;
		int offset = 0;
		int adjust = 0;
		for (int k = 0; k < size; k++) {
			CellElement element = group.get(k);
			int oppoSpan = helper.getOppositeSpan(element);
			int consumed = deriveScaledCell(element, helper, sheet, k, size, groupSpan, offset, span, adjust);
			offset += consumed;
			// Later cells shift by the total growth of the cells before them.
			adjust += consumed - oppoSpan;
		}
	}

	private int deriveScaledCell(CellElement element, CellHelper helper, PageRWorkSheet sheet, int position, int count,
								  int groupSpan, int offset, int total, int adjust) {
		int index = helper.getIndex(element);
		int oppositeIndex = helper.getOppositeIndex(element);
		int span = helper.getSpan(element);
		int oppoSpan = helper.getOppositeSpan(element);
		// Truncates for all but the last cell, whose share makes the group end exactly at
		// groupSpan.
		int scaled = position == count - 1 ? groupSpan - offset: (int) (groupSpan * oppoSpan / (total * 1.0));
		sheet.addCellElement((ResultCellElement) helper.derive(element, oppositeIndex + adjust, index, scaled, span));
		return scaled;
	}

	/**
	 * Routes a cell by its index: before the range to copyCellToPage, inside it to expandOppoCell,
	 * after it to expandAfterEnd.
	 */
	private void dispatchCell(CellHelper helper, PageRWorkSheet newSheet, IntList copyIndexes, PageRWorkSheet sourceSheet,
			ResultCellElement element, RepeatSpec spec) {
		boolean hasExpand = hasExpandAttrInDirection(element);
		int index = helper.getIndex(element);
		int oppositeIndex = helper.getOppositeIndex(element);
		int span = helper.getSpan(element);
		int oppoSpan = helper.getOppositeSpan(element);
		// before start
		if (index < startIndex) {
			copyCellToPage(copyIndexes, index, oppositeIndex, helper, element, span, oppoSpan, hasExpand, newSheet, spec);
		} else if (index >= startIndex && index <= endIndex) { // within
			expandOppoCell(index, oppositeIndex, helper, span, oppoSpan, spec, sourceSheet, newSheet, element);
		} else if (index > endIndex) {
			expandAfterEnd(copyIndexes, index, oppositeIndex, helper, element, span, oppoSpan, newSheet, hasExpand);
		}

	}

	/**
	 * Reads extendability in the paginated direction, horizontal when horizontal and vertical
	 * otherwise; a cell without an expand attribute gives false.
	 */
	private boolean hasExpandAttrInDirection(CellElement element) {
		CellExpandAttr cellExpandAttr = element.getCellExpandAttr();
		if (cellExpandAttr != null) {
			if (horizontal) {
				return CellExpandAttr.horizontalExtendable(cellExpandAttr.getExtendable());
			} else {
				return CellExpandAttr.verticalExtendable(cellExpandAttr.getExtendable());
			}
		}
		return false;
	}

	/**
	 * For each opposite position in the range, clones the cell at the last range unit as a style
	 * template with its value cleared and spans of 1, and places copies in the empty slots
	 * remainder..pageSize-1 of the last page; pageSize 4 with remainder 2 fills slots 2 and 3.
	 * Positions with no cell are skipped; a failed clone falls back to a default cell.
	 */
	private void fillBlankCells(PageHelpers helpers, PageRWorkSheet sourceSheet, PageRWorkSheet newSheet,
			CellHelper helper, RepeatSpec spec) {
		for (int row = 0; row < oppoSpan; row++) {
			ResultCellElement element;
			try {
				ResultCellElement cell = helpers.getCell(sourceSheet, endIndex, row + oppoStartIndex);
				if (cell == null) {
					continue;
				}
				element = (ResultCellElement) cell.clone();
				element.setValue(null);
				element.setRowSpan(1);
				element.setColumnSpan(1);
			} catch (CloneNotSupportedException e) {
				element = new DefaultPageCellElement();
				FRContext.getLogger().error(e.getMessage(), e);
			}
			// When expandable, positions are pulled back by whole extra spans according to their
			// distance from the range end.
			int shift = expandable ? (oppoSpan - row - 1) / spec.getGroupCount() * spec.getExtraSpan() : 0;
			for (int col = remainder; col < pageSize; col++) {
				newSheet.addCellElement((ResultCellElement) helper.derive(element, oppoStartIndex + row + (pageCount
						- 1)
						* oppoSpan - shift, col + startIndex));
			}
		}
	}

	/**
	 * Counts, for each group id inside the opposite range, how many units carry it; maxOrdinal is
	 * the largest such count. Example: ids [5,5,7] in the range with pageCount 3 give 2 groups,
	 * maxOrdinal 2 and a first argument of 2 * 2 = 4.
	 */
	private RepeatSpec createRepeatSpec(PageMapper mapper, PageSource source) {
		int[] groups = mapper.getGroupIds(source);
		int maxOrdinal = -1;
		HashMap map = new HashMap();
		for (int i = 0; i < groups.length; i++) {
			// Only group ids inside the opposite range are counted.
			if (i >= oppoStartIndex && i <= oppoEndIndex) {
				Integer group = new Integer(groups[i]);
				int ordinal = 1;
				if (map.containsKey(group)) {
					ordinal = (Integer) map.get(group);
					ordinal++;
				}
				map.put(group, new Integer(ordinal));
				maxOrdinal = Math.max(maxOrdinal, ordinal);
			}
		}
		return new RepeatSpec(map.size() * (pageCount - 1), map.size(), groups, oppoStartIndex, oppoEndIndex, maxOrdinal);
	}

	/**
	 * A copied cell must also lie inside the opposite range.
	 */
	private boolean isCopiedIndex(IntList copyIndexes, int index, int oppositeIndex) {
		return copyIndexes.contain(index) && oppositeIndex >= oppoStartIndex && oppositeIndex <= oppoEndIndex;
	}

	/**
	 * Places a cell lying before the range. Copied cells get one copy per page; cells left of the
	 * opposite range stay put, widened over all pages when they reach the range end and expand in
	 * the paginated direction, else with their span passed through shiftIndex; cells right of it
	 * move past the added pages; cells inside go to deriveSpanCell.
	 */
	private void copyCellToPage(IntList copyIndexes, int index, int oppositeIndex, CellHelper helper, ResultCellElement element, int span,
			int oppoSpan, boolean hasExpand, PageRWorkSheet newSheet, RepeatSpec spec) {
		ResultCellElement newElement;
		ResultCellElement tmpCell = null;
		if (isCopiedIndex(copyIndexes, index, oppositeIndex)) { // cells in the copy list and inside the oppo range
																// are repeated pageCount times
			deriveRepeatedCells(element, helper, tmpCell, index, oppositeIndex, span, oppoSpan, newSheet);
			return; // no need copy any
		}
		if (oppositeIndex < oppoStartIndex) {
			// oppoStartIndex + this.oppoSpan is one past the range end, so this holds when the
			// cell covers the range up to its end.
			if (oppositeIndex + oppoSpan >= oppoStartIndex + this.oppoSpan && hasExpand) {
				newElement = (ResultCellElement) helper.derive(element, oppositeIndex, index, oppoSpan + (pageCount * this.oppoSpan - this.oppoSpan),
						span);
			} else {
				newElement = (ResultCellElement)helper.derive(element, oppositeIndex, index, oppoSpan, shiftIndex(span));
			}
		} else if (oppositeIndex > oppoEndIndex) {
			int shifted = shiftIndex(span);
			// Moves past the pageCount - 1 added copies of the range.
			newElement = (ResultCellElement) helper.derive(element, oppositeIndex + (pageCount * this.oppoSpan - this.oppoSpan), index, oppoSpan, shifted);
		} else {
			newElement = deriveSpanCell(copyIndexes, index, oppositeIndex, helper, element, span, oppoSpan, hasExpand, newSheet,
					spec);
		}
		newSheet.addCellElement(newElement);
	}

	/**
	 * Leaves a span of at most pageSize * (pageCount - 1) unchanged and cuts longer ones by that
	 * amount, adding the missing slots of a short last page. Example: pageSize 4, pageCount 3,
	 * remainder 2: limit 8, and a span of 10 becomes 2 + 4 - 2 = 4.
	 */
	private int shiftIndex(int index) {
		int limit = pageSize * (pageCount - 1);
		if (index <= limit) {
			return index;
		}
		int shifted = index - limit; // 溢出了一点点
		if (remainder != 0) {
			shifted = shifted + pageSize - remainder;
		}
		return shifted;
	}

	/**
	 * True when the cell has no expand attribute or its direction is NONE.
	 */
	private boolean isFreeInDirection(ResultCellElement element) {
		return element.getCellExpandAttr() == null || element.getCellExpandAttr().getDirection() == CellExpandAttr.NONE;
	}

	/**
	 * Places a pre-range cell inside the opposite range. Full-width cells that expand in the
	 * paginated direction are widened over all pages. Otherwise, when expandable, free cells are
	 * repeated per page and expanding cells move by their group ordinal; when not expandable, the
	 * cell is kept as is and queued for layoutGroups.
	 */
	private ResultCellElement deriveSpanCell(IntList copyIndexes, int index, int oppositeIndex, CellHelper helper,
			ResultCellElement element, int span, int oppoSpan, boolean hasExpand, PageRWorkSheet newSheet, RepeatSpec spec) {
		ResultCellElement tmpCell = null;
		if (oppoSpan >= this.oppoSpan && hasExpand) {
			return (ResultCellElement) helper.derive(element, oppositeIndex, index, oppoSpan + (pageCount * this.oppoSpan - this.oppoSpan), span);
		}
		boolean free = isFreeInDirection(element);
		if (expandable) {
			if (free) {
				deriveRepeatedCells(element, helper, tmpCell, index, oppositeIndex, span, oppoSpan, newSheet);
				return tmpCell;
			}
			// Shifts the cell right by its ordinal times the spec's extra span.
			int groupStart = oppositeIndex + spec.getOrdinal(oppositeIndex) * spec.getExtraSpan();
			// Cells wider than the range width per ordinal get a span scaled by the group count
			// across pageCount pages; narrower ones grow by one extra span.
			if (oppoSpan > this.oppoSpan / spec.getMaxOrdinal()) {
				return (ResultCellElement) helper.derive(element, groupStart, index, oppoSpan / spec.getGroupCount()
						* (pageCount * spec.getGroupCount()), span);
			} else {
				return (ResultCellElement) helper.derive(element, groupStart, index, oppoSpan + spec.getExtraSpan(), span);
			}
		} else {
			// laid out later by layoutGroups
			ResultCellElement newElement = (ResultCellElement)helper.derive(element, oppositeIndex, index, oppoSpan, span);
			expandedCells.add(newElement);
			return newElement;
		}
	}


	/**
	 * Adds pageCount copies, one per page; the loop step is oppoSpan - 1 plus the k++, so oppoSpan
	 * 3 with pageCount 3 gives offsets 0, 3 and 6.
	 */
	private void deriveRepeatedCells(ResultCellElement element, CellHelper helper, ResultCellElement tmpCell,
			int index, int oppositeIndex, int span, int oppoSpan, PageRWorkSheet newSheet) {
		for(int k = 0; k < pageCount * this.oppoSpan; k += this.oppoSpan - 1, k++) {
			newSheet.addCellElement((ResultCellElement)helper.derive(element, oppositeIndex + k, index, oppoSpan, span));
		}
	}

	/**
	 * True when some template cell expands in a direction other than NONE and other than the
	 * paginated one, and covers exactly oppoStartIndex..oppoEndIndex along the opposite axis,
	 * columns when horizontal and rows otherwise.
	 */
	private boolean hasExpandableAcrossRange(TemplateElementCase tec, byte direction) {
		Iterator iterator = tec.cellIterator();
		while(iterator.hasNext()) {
			TemplateCellElement element = (TemplateCellElement) iterator.next();
			if (element.getCellExpandAttr() != null) {
				if (element.getCellExpandAttr().getDirection() != CellExpandAttr.NONE
						&& element.getCellExpandAttr().getDirection() != direction) {
					if (horizontal) {
						if (element.getColumn() == oppoStartIndex &&
								element.getColumn() + element.getColumnSpan() - 1 == oppoEndIndex) {
							return true;
						}
					} else {
						if (element.getRow() == oppoStartIndex &&
								element.getRow() + element.getRowSpan() - 1 == oppoEndIndex) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Parses the comma-separated decimal list from attr; for each positive value v, collects every
	 * page index k of at least v-1 whose entry in groups is v-1, so one template index yields all
	 * its expanded copies. Example: "2" with groups [0,1,1,2] gives 1 and 2. An empty list gives
	 * an empty result and non-positive values are skipped.
	 */
	private IntList findIndexesToCopy(WorkSheetAttr attr, int[] groups) {
		IntList copyIndexes = new IntList();
		if (attr.getIndexsToCopy().length() == 0) {
			return copyIndexes;
		}
		IntList wanted = IntList.toIntListDecimal(attr.getIndexsToCopy(), ',');
		for (int i = 0; i < wanted.size(); i++) {
			if (wanted.get(i) > 0) {
				int k = wanted.get(i) - 1;
				int length = groups.length;
				for (; k < length; k++) {
					if (groups[k] == wanted.get(i) - 1) {
						copyIndexes.add(k);
					}
				}
			}
		}
		return copyIndexes;
	}

	/**
	 * Holds the resolved range for the template-free path; pageCount here carries units per page
	 * as computed by createPageRange, not a number of pages.
	 */
	private class PageRange {
		int startIndex;
		int endIndex;
		int pageCount;

		public PageRange() {
			super();
		}

		public PageRange(int start, int end, int count) {
			this.startIndex = start;
			this.endIndex = end;
			this.pageCount = count;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public void setStartIndex(int start) {
			this.startIndex = start;
		}

		public int getEndIndex() {
			return endIndex;
		}

		public void setEndIndex(int end) {
			this.endIndex = end;
		}

		public int getPageCount() {
			return pageCount;
		}

		public void setPageCount(int count) {
			this.pageCount = count;
		}
	}

	/**
	 * Resolves the range for paginate: a negative start means 0 and a negative end means the last
	 * unit; count is maxCount, or derived from count like calcPageCount, or 0, which makes
	 * paginate do nothing.
	 */
	private PageRange createPageRange(WorkSheetAttr attr, PageHelpers helpers, PageSource source, PageRWorkSheet sheet) {
		int start;
		int end;
		int count = 0;
		PageMapper mapper = helpers.getPageMapper();
		CellElementCaseHelper caseHelper = helpers.getCaseHelper();
		if (attr.getStartIndex() > -1) {
			start = mapper.toPageIndex(source, attr.getStartIndex(), true);
		} else {
			start = 0;
		}
		if (attr.getEndIndex() > -1) {
			end = mapper.toPageIndex(source, attr.getEndIndex(), false);
		} else {
			end = caseHelper.getUnitSize(sheet) - 1;
		}
		if (attr.getMaxCount() > 0) {
			count = attr.getMaxCount();
		} else if (attr.getCount() > 0) {
			count = (end - start) / attr.getCount() + 1;
		}
		return new PageRange(start, end, count);
	}

	/**
	 * For pre-range cells in paginate: copied indexes get count copies, count being the number of
	 * pages here, each shifted by unitSize; other cells keep their original element.
	 */
	private void copyRepeatedCells(IntList copyIndexes, int index, CellHelper helper, int unitSize, int count,
			PageRWorkSheet sheet, int oppositeStart, ResultCellElement element) {
		if (copyIndexes.contain(index)) {
			for (int k = 0; k < count; k++) {
				sheet.addCellElement((ResultCellElement)helper.derive(element, oppositeStart + k * unitSize, index));
			}
		} else {
			sheet.addCellElement(element);
		}
	}

	/**
	 * Places an in-range cell in paginate, where count is units per page. A cell inside one page
	 * moves to slot start + (index - start) % count, offset by its page times unitSize, and that
	 * slot's size becomes the larger of the existing and source size. A cell crossing pages is cut
	 * into one piece per page: start 0, count 4, index 2, span 5 give a piece of 2 at slot 2 on
	 * page 0 and a piece of 3 at slot 0 on page 1.
	 */
	private void expandSpanCellsVertical(int index, CellHelper helper, int unitSize, int count, PageRWorkSheet newSheet,
			int oppositeStart, ResultCellElement element, int start, int cellSpan, int oppositeSpan,
			boolean isHorizontal, PageRWorkSheet sourceSheet) {
		int startGroup = (index - start) / count;
		int endGroup = (index + cellSpan - 1 - start) / count;
		if (startGroup >= endGroup) { // within one group
			int oppoRow = oppositeStart + startGroup * unitSize;
			int pos = start + (index - start) % count;
			ResultCellElement newElement = (ResultCellElement)helper.derive(element, oppoRow, pos);
			if (isHorizontal) {
				long max = Math.max(newSheet.getRowHeight(pos).toFU(), sourceSheet.getRowHeight(element.getRow()).toFU());
				newSheet.getRowHeightList_DEC().setToFU(pos, max);
			} else {
				long max = Math.max(newSheet.getColumnWidth(pos).toFU(), sourceSheet.getColumnWidth(element.getColumn()).toFU());
				newSheet.getColumnWidthList_DEC().setToFU(pos, max);
			}
			newSheet.addCellElement(newElement);
		} else {
			int cursor = index;
			for (int k = startGroup; k <= endGroup; k++) {
				// The piece ends at the page boundary and the cursor moves to the next page start.
				if (index + cellSpan > start + (k+1) * count) { // beyond the boundary
					newSheet.addCellElement((ResultCellElement)helper.derive(element, oppositeStart + k * unitSize, start + (cursor - start) % count,
							oppositeSpan, count - (cursor - start) % count));
					cursor = start + (k+1) * count;
				} else {
					newSheet.addCellElement((ResultCellElement)helper.derive(element, oppositeStart + k * unitSize, start + (cursor - start) % count,
							oppositeSpan, index + cellSpan - cursor));
				}
			}
		}
	}

	/**
	 * Moves a post-range cell to right after the first page, index - end - 1 + start + count, so
	 * start 0, end 9, count 4 put index 10 at 4. Copied indexes get span copies, one per page.
	 */
	private void copyAfterEnd(int index, CellHelper helper, int unitSize, int count, PageRWorkSheet newSheet, int oppositeStart,
							  ResultCellElement element, int start, int span, int end, IntList copyIndexes) {
		if (copyIndexes.contain(index)) {
			for (int k = 0; k < span; k++) {
				newSheet.addCellElement((ResultCellElement)helper.derive(element, oppositeStart + k * unitSize, index - end - 1 + start + count));
			}
		} else {
			newSheet.addCellElement((ResultCellElement)helper.derive(element, oppositeStart, index - end - 1 + start + count));
		}
	}

	/**
	 * Template-free form of fillBlankCells, over the whole opposite axis, with the last page at
	 * (span - 1) * unitSize.
	 */
	private void fillBlankRows(int unitSize, PageHelpers helpers, PageRWorkSheet sourceSheet, int end, int start, int count,
			CellHelper helper, PageRWorkSheet newSheet, int span) {
		for (int row = 0; row < unitSize; row++) {
			ResultCellElement element;
			try {
				ResultCellElement cell = helpers.getCell(sourceSheet, end, row);
				if (cell == null) {
					continue;
				}
				element = (ResultCellElement) cell.clone();
				element.setValue(null);
				element.setRowSpan(1);
				element.setColumnSpan(1);
			} catch (CloneNotSupportedException e) {
				element = new DefaultPageCellElement();
				FRContext.getLogger().error(e.getMessage(), e);
			}
			for (int k = ((end - start + 1) % count); k < count; k++) {
				newSheet.addCellElement((ResultCellElement)helper.derive(element, row + (span - 1) * unitSize, k + start));
			}
		}
	}

	/**
	 * Template-free entry point. Uses the whole opposite axis as the repeated block, copies its
	 * sizes for each later page, places every cell and fills blank slots of a short last page when
	 * showBlank is set. Here count is units per page and span the number of pages; the sheet is
	 * returned unchanged when count is not positive.
	 */
	public PageRWorkSheet paginate(PageRWorkSheet sheet, WorkSheetAttr attr, PageSource source, PageHelpers helpers) {
		PageMapper mapper = helpers.getPageMapper();
		CellElementCaseHelper caseHelper = helpers.getCaseHelper();
		CellHelper cellHelper = helpers.getCellHelper();
		boolean isHorizontal = (attr.getDirection() == 0);
		IntList copyIndexes = findIndexesToCopy(attr, mapper.getIndexes(source));
		PageRange range = createPageRange(attr, helpers, source, sheet);
		int start = range.startIndex;
		int end = range.endIndex;
		int count = range.pageCount;
		if (count > 0) {
			// Range 0..9 with count 4 gives 9/4+1 = 3 pages.
			int span = (end - start) / count + 1;
			int oppoUnitSize = caseHelper.getOppoUnitSize(sheet);
			PageRWorkSheet newSheet = cloneEmptySheet(sheet);
			newSheet.setCellCase(new DefaultCellCase());
			DynamicUnitList sizeList = caseHelper.getSizeList(sheet);
			DynamicUnitList newSizeList = caseHelper.getSizeList(newSheet);
			for (int i = 1; i < span; i++) {
				for (int j = 0; j < oppoUnitSize; j++) {
					newSizeList.set(j + i * oppoUnitSize, sizeList.get(j));
				}
			}
			this.expandAllCells(cellHelper, oppoUnitSize, count, span, newSheet, start, end, copyIndexes, isHorizontal, sheet);
			if ((end - start + 1) % count != 0 && attr.isShowBlank()) {
				fillBlankRows(oppoUnitSize, helpers, sheet, end, start, count, cellHelper, newSheet, span);
			}
			sheet = newSheet;
		}
		return sheet;
	}

	/**
	 * A failed clone falls back to a new sheet and logs the error.
	 */
	private PageRWorkSheet cloneEmptySheet(PageRWorkSheet sheet) {
		PageRWorkSheet newSheet;
		try {
			newSheet = sheet.cloneWithoutCell();
			newSheet.setCellCase(new DefaultCellCase());
		} catch (CloneNotSupportedException e) {
			newSheet = new PageRWorkSheet();
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return newSheet;
	}

	/**
	 * The three index tests are exclusive, so each cell goes to exactly one placement method.
	 */
	private void expandAllCells(CellHelper helper, int unitSize, int count, int span, PageRWorkSheet newSheet, int start, int end,
			IntList copyIndexes, boolean isHorizontal, PageRWorkSheet sourceSheet) {
		Iterator iterator = sourceSheet.cellIterator();
		while (iterator.hasNext()) {
			ResultCellElement element = (ResultCellElement) iterator.next();
			int index = helper.getIndex(element);
			int oppositeIndex = helper.getOppositeIndex(element);
			int cellSpan = helper.getSpan(element);
			int oppositeSpan = helper.getOppositeSpan(element);
			// before start == first page
			if (index < start) {
				copyRepeatedCells(copyIndexes, index, helper, unitSize, span, newSheet, oppositeIndex, element);
			}
			// within
			if (index >= start && index <= end) {
				expandSpanCellsVertical(index, helper, unitSize, count, newSheet, oppositeIndex, element, start, cellSpan, oppositeSpan,
						isHorizontal, sourceSheet);
			}
			// after end index
			if (index > end) {
				copyAfterEnd(index, helper, unitSize, count, newSheet, oppositeIndex, element, start, span, end, copyIndexes);
			}
		}
	}


	/**
	 * Places an in-range cell in the template path. Left of the opposite range it stays, its span
	 * turned into pageSize when it covers the range; inside it, the cell is moved by group ordinal
	 * and page when expandable, otherwise split per page by expandSpanningCell; right of it, the
	 * cell moves past the added pages.
	 */
	private void expandOppoCell(int index, int oppositeIndex, CellHelper helper,  int span, int oppoSpan, RepeatSpec spec,
			PageRWorkSheet sourceSheet, PageRWorkSheet newSheet, ResultCellElement element) {
		if (oppositeIndex < oppoStartIndex) {
			newSheet.addCellElement((ResultCellElement) helper.derive(element, oppositeIndex, index, oppoSpan,
					pageSizeIfSpanning(index, span)));
		} else if (oppositeIndex >= oppoStartIndex && oppositeIndex <= oppoEndIndex) {
			if (expandable) { // not expand, but translate
				int ordinal = spec.getOrdinal(oppositeIndex);
				// Example: startIndex 0, pageSize 4, index 6 gives page 1 and slot 2.
				int pageIndex = (index - startIndex) / pageSize;
				newSheet.addCellElement((ResultCellElement) helper.derive(element, oppositeIndex
						+ ordinal * spec.getExtraSpan() + pageIndex * this.oppoSpan / spec.getMaxOrdinal(),
						startIndex + (index - startIndex) % pageSize));
			} else {
				expandSpanningCell(index, oppositeIndex, helper, span, oppoSpan, spec, sourceSheet, newSheet, element);
			}
		} else if (oppositeIndex > oppoEndIndex) {
			int tail = oppositeIndex + (pageCount - 1) * this.oppoSpan;
			// Single-unit cells are copied to each slot from index to the end of the first page,
			// so startIndex 0, pageSize 4, index 1 yield copies at 1, 2 and 3; an index past the
			// first page adds nothing.
			if (span <= 1) {
				for (int k = 0; k < pageSize; k++) {
					if ((index + k) <= startIndex + pageSize - 1) {
						newSheet.addCellElement((ResultCellElement) helper.derive(element, tail, index + k, oppoSpan, span));
					}
				}
			} else {
				newSheet.addCellElement((ResultCellElement) helper.derive(element, tail, index, oppoSpan, pageSize));
			}
		}
	}

	/**
	 * Returns pageSize when the cell starts at or before startIndex and index + span reaches
	 * endIndex, otherwise the span unchanged.
	 */
	private int pageSizeIfSpanning(int index, int span) {
		if (index <= this.startIndex && index + span >= this.endIndex) {
			return this.pageSize;
		}
		return span;
	}

	/** as a cell or the first cell spanned */
	private void expandSpanningCell(int index, int oppositeIndex, CellHelper helper, int span, int oppoSpan,
			RepeatSpec spec, PageRWorkSheet sourceSheet, PageRWorkSheet newSheet, ResultCellElement element) {
		// The pages holding the cell's first and last unit.
		int startGroup = (index - startIndex) / pageSize;
		int endGroup = (index + span - 1 - startIndex) / pageSize;
		if (startGroup >= endGroup) { // within one group, as a normal cell
			// Same placement as expandSpanCellsVertical: page slot plus page offset, with the slot
			// size raised to the larger one.
			int oppoRow = oppositeIndex + startGroup * this.oppoSpan;
			int pos = startIndex + (index - startIndex) % pageSize;
			ResultCellElement newElement = (ResultCellElement) helper.derive(element, oppoRow, pos);
			if (horizontal) {
				long max = Math.max(newSheet.getRowHeight(pos).toFU(), sourceSheet.getRowHeight(element.getRow()).toFU());
				newSheet.getRowHeightList_DEC().setToFU(pos, max);
			} else {
				long max = Math.max(newSheet.getColumnWidth(pos).toFU(), sourceSheet.getColumnWidth(element
						.getColumn())
						.toFU());
				newSheet.getColumnWidthList_DEC().setToFU(pos, max);
			}
			newSheet.addCellElement(newElement);
		} else {
			int cursor = index;
			int remainingSpan = span; // 剩余跨巨
			for (int k = startGroup; k <= endGroup; k++) {
				if (cursor + span > startIndex + (k + 1) * pageSize) { // beyond the boundary
					int srcRow = oppositeIndex + k * this.oppoSpan;
					int pos = startIndex + (cursor - startIndex) % pageSize;
					// When the cell is longer than a page and less than a page of it is left, the
					// piece is shortened by the missing part. Without it: startIndex 0, pageSize
					// 4, index 2, span 3 give a piece of 2 at slot 2, then a piece of 1 at slot 0
					// of page 1.
					int extra = (span > pageSize && remainingSpan > 0 && remainingSpan < pageSize) ? (pageSize - remainingSpan) : 0;
					int piece = pageSize - (cursor - startIndex) % pageSize - extra;
					newSheet.addCellElement((ResultCellElement) helper.derive(element, srcRow, pos,
							oppoSpan, piece));
					cursor = startIndex + (k + 1) * pageSize;
					remainingSpan -= piece;
				} else {
					newSheet.addCellElement((ResultCellElement) helper.derive(element, oppositeIndex + k * this.oppoSpan,
							startIndex + (cursor - startIndex) % pageSize, oppoSpan, index + span - cursor));
				}
			}
		}
	}

	/**
	 * Places a post-range cell right after the first page at startIndex + pageSize + (index -
	 * endIndex - 1). Copied indexes get one copy per page; otherwise the rules mirror
	 * copyCellToPage, except that non-expandable cells inside the opposite range are queued in
	 * spanCells for layoutGroups.
	 */
	private void expandAfterEnd(IntList copyIndexes, int index, int oppositeIndex, CellHelper helper, ResultCellElement element, int span, int oppoSpan,
			PageRWorkSheet newSheet, boolean hasExpand) {
		if (isCopiedIndex(copyIndexes, index, oppositeIndex)) {
			ResultCellElement newElement = null;
			for (int k = 0; k < pageCount; k++) {
				newSheet.addCellElement((ResultCellElement) helper.derive(element, oppositeIndex + k * this.oppoSpan,
						startIndex + pageSize + (index - endIndex - 1), oppoSpan, span));
			}
		} else {
			ResultCellElement newElement = null;
			if (oppositeIndex < oppoStartIndex) {
				if (oppositeIndex + oppoSpan >= oppoStartIndex + this.oppoSpan && hasExpand) {
					newElement = (ResultCellElement) helper.derive(element, oppositeIndex, index - endIndex - 1 + startIndex
							+ pageSize, oppoSpan + (pageCount * this.oppoSpan - this.oppoSpan), span);
				} else {
					newElement = (ResultCellElement) helper.derive(element, oppositeIndex, index - endIndex - 1
							+ startIndex
							+ pageSize, oppoSpan, span);
				}
			} else if (oppositeIndex > oppoEndIndex) {
				// index - (endIndex - startIndex + 1) + pageSize is the same position after the
				// first page used by the other branches.
				newElement = (ResultCellElement) helper.derive(element, oppositeIndex
						+ (pageCount * this.oppoSpan - this.oppoSpan), index - (endIndex - startIndex + 1)
						+ pageSize, oppoSpan, span);
			} else {
				if (oppoSpan >= this.oppoSpan && hasExpand) {
					newElement = (ResultCellElement) helper.derive(element, oppositeIndex,
							startIndex + pageSize + (index - endIndex - 1), oppoSpan
									+ (pageCount * this.oppoSpan - this.oppoSpan), span);
				} else if (expandable) {
					newElement = (ResultCellElement) helper.derive(element, oppositeIndex,
							startIndex + pageSize + (index - endIndex - 1), oppoSpan, span);
				} else {
					newElement = (ResultCellElement) helper.derive(element, oppositeIndex,
							startIndex + pageSize + (index - endIndex - 1), oppoSpan, span);
					spanCells.add(newElement);
				}
			}
			newSheet.addCellElement(newElement);
		}
	}

}
