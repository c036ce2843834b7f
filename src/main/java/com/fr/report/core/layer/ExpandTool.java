/*
 * ex gets the cells for a range from the page context, records relations through relate when
 * asked, then walks the cells once to build both a comma list and their bounding box. relate and
 * relation share the context's write relation map, keyed by result position, and add an entry the
 * first time a position is used. setCreateRelation must be called before ex for relations to be
 * noted.
 */
package com.fr.report.core.layer;

import com.fr.report.core.sheet.SheetSequenceExecutor;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.ExTool;

import java.util.List;
import java.util.Map;

/**
 * Rewrites a template cell reference of a formula kept in the result into the result cells it
 * stands for at the formula's result cell ("A1:A3", or a list "A1,C1" when they are not one
 * rectangle). Recording relations, it also notes which cells the formula's cell reads.
 */
public class ExpandTool implements ExTool {
	private final PageContext context;
	private boolean createRelation;

	public ExpandTool(PageContext context) {
		this.context = context;
	}

	public void setCreateRelation(boolean createRelation) {
		this.createRelation = createRelation;
	}

	public String ex(CalculatorProvider calculator, ColumnRow currentColumnRow, ColumnRowRange range) {
		List<BoxCell> cells = context.resolveColumnRowRange(range);
		if (cells == null || cells.isEmpty()) {
			// An unresolved or empty range becomes an empty string literal, and no relation is
			// recorded.
			return "\"\"";
		}
		if (createRelation && currentColumnRow != null) {
			relate(context.getBoxCase().getCell(currentColumnRow.row, currentColumnRow.column), cells);
		}
		// These start values let the first cell set every bound.
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
		StringBuilder list = new StringBuilder();
		for (int i = 0, len = cells.size(); i < len; i++) {
			BoxCell cell = cells.get(i);
			left = Math.min(left, cell.getColumn());
			top = Math.min(top, cell.getRow());
			right = Math.max(right, cell.getColumn());
			bottom = Math.max(bottom, cell.getRow());
			list.append(i == 0 ? "" : ",").append(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
		}
		if (cells.size() == 1) {
			return list.toString();
		}
		// The cells fill their bounding box exactly when its area equals their count: B2,B3,C2,C3
		// give 2*2=4, so B2:C3; A1,C1 give 3*1=3 against 2 cells, so the list is kept.
		if ((right - left + 1) * (bottom - top + 1) == cells.size()) {
			return ColumnRow.valueOf(left, top) + ":" + ColumnRow.valueOf(right, bottom);
		}
		return list.toString();
	}

	private void relate(BoxCell current, List<BoxCell> cells) {
		if (current == null) {
			return;
		}
		SheetSequenceExecutor sequence = context.getSheetSequenceExecutor();
		// Without a sheet sequence, relations are tagged with sheet 0.
		int sheetIndex = sequence == null ? 0 : sequence.getCurrentExecutorIndex(context);
		Map relations = context.getWrite_relation_map();
		CellFormulaRelation own = relation(relations, ColumnRow.valueOf(current.getColumn(), current.getRow()));
		for (int i = 0, len = cells.size(); i < len; i++) {
			BoxCell cell = cells.get(i);
			// Each cell that is read is noted both ways: as a precedent of the formula's cell, and
			// in its own entry, which it owns, with the formula's cell as a dependent.
			own.addPrecedent(cell, sheetIndex);
			CellFormulaRelation read = relation(relations, ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
			read.setOwner(cell);
			read.addDependentCell(current, sheetIndex);
		}
	}

	private static CellFormulaRelation relation(Map relations, ColumnRow cr) {
		CellFormulaRelation relation = (CellFormulaRelation) relations.get(cr);
		if (relation == null) {
			relation = new CellFormulaRelation();
			relations.put(cr, relation);
		}
		return relation;
	}
}
