package com.fr.report.core.utils;

import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.data.TableDataSource;
import com.fr.general.FArray;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.ResultCellElement;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.DeathCycleException;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.script.NameSpace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Evaluation of the formulas of result reports. */
public class ScriptUtils {
	/** Attribute: the cells whose formulas are being evaluated (a LinkedList). */
	public static final String REC_CE_LIST = "__rec_ce_list__";
	/** Attribute: a list for the result formulas met in a recalculation. */
	public static final String RES_FM_LIST = "__res_fm_list__";
	/** Attribute: the result formulas executed since the last resetResultFormulaState. */
	private static final String EXECUTED_LIST = "__executed_rf_list__";

	/**
	 * Resolves cell references against the calculator's Report (an ECReport): the values of the cells
	 * (not those of deleted rows of data entry), a result formula that has not run in this recalculation being evaluated first.
	 * No cell gives Primitive.NULL, one its value, several an FArray.
	 */
	public static final NameSpace SIMPLE_CELL_NAMESPACE = new AbstractNameSpace() {
		public Object getVariable(Object var, CalculatorProvider provider) {
			if (var instanceof ColumnRow) {
				var = ColumnRowRange.columnRow2Range((ColumnRow) var);
			}
			Object report = provider.getAttribute(Report.class);
			// Null when the variable is no cell reference, the report is not an ECReport, or the
			// provider is not a Calculator.
			if (!(var instanceof ColumnRowRange) || !(report instanceof ECReport) || !(provider instanceof Calculator)) {
				return null;
			}
			final Calculator calculator = (Calculator) provider;
			final ECReport ecReport = (ECReport) report;
			return ((ColumnRowRange) var).resolve(calculator, new ColumnRowRange.IntersectAction() {
				public Object intersect(CalculatorProvider c, int column, int row, int colspan, int rowspan) {
					List cells = new ArrayList();
					List values = new ArrayList();
					for (int r = row; r < row + rowspan; r++) {
						for (int col = column; col < column + colspan; col++) {
							CellElement ce = ecReport.getCellElement(col, r);
							// A cell spanning several positions is taken once. In A1:B2 with A1
							// merged over B1, the values are those of A1, A2 and B2.
							if (ce != null && ce.isExist() && !cells.contains(ce)) {
								cells.add(ce);
								values.add(valueOf(calculator, ecReport, ce));
							}
						}
					}
					if (values.isEmpty()) {
						return Primitive.NULL;
					}
					// Values are in row order, left to right within a row.
					return values.size() == 1 ? values.get(0) : new FArray(values);
				}
			});
		}
	};

	private ScriptUtils() {
	}

	private static Object valueOf(Calculator calculator, ECReport report, CellElement ce) {
		Object value = ce.getValue();
		if (!(value instanceof ResultFormula)) {
			return value;
		}
		ResultFormula rf = (ResultFormula) value;
		// Only a result cell's formula is evaluated here; any other cell yields its stored result.
		// setExecuted comes after, so a DeathCycleException leaves the formula unexecuted.
		if (!rf.isExecuted() && ce instanceof ResultCellElement) {
			executeCellElementResultFormula(calculator, rf, report,
					(TableDataSource) calculator.getAttribute(TableDataSource.class), (ResultCellElement) ce, true);
			rf.setExecuted();
		}
		return rf.getResult();
	}

	/** Evaluates a formula; an error is logged and gives Primitive.ERROR_VALUE. */
	public static Object executeNormalFormula(Calculator calculator, Formula formula) {
		try {
			return calculator.evalValue(formula.getPureContent());
		} catch (UtilEvalError e) {
			com.fr.base.FRContext.getLogger().error("error happens at calculating formula " + formula + ": " + e.getMessage(), e);
			return Primitive.ERROR_VALUE;
		}
	}

	/** Evaluates a formula standing in the cell at columnRow. */
	public static Object executeNormalFormula(Calculator calculator, Formula formula, ColumnRow columnRow) {
		ColumnRow current = calculator.getCurrentColumnRow();
		// The previous cell is restored in finally, also when evaluation throws.
		calculator.setCurrentColumnRow(columnRow);
		try {
			return executeNormalFormula(calculator, formula);
		} finally {
			calculator.setCurrentColumnRow(current);
		}
	}

	/**
	 * Evaluates the formula of a result cell (its transfer content, else its content) with the report, the
	 * data source and the cell as the calculator's current ones, and stores the result in it. With checkCycle,
	 * a cell met again while its own formula is evaluated throws DeathCycleException.
	 */
	public static void executeCellElementResultFormula(Calculator calculator, ResultFormula rf, Report report,
													   TableDataSource tds, ResultCellElement ce, boolean checkCycle) {
		// Cycle checks happen only when the caller has put a LinkedList under REC_CE_LIST.
		LinkedList evaluating = (LinkedList) calculator.getAttribute(REC_CE_LIST);
		if (checkCycle && evaluating != null) {
			if (evaluating.contains(ce)) {
				// The cell is added again before throwing, so the message shows the loop closing,
				// as [A1, B1, A1].
				evaluating.add(ce);
				throw new DeathCycleException("Death cycle exists when calculate cells: " + evaluating);
			}
			evaluating.add(ce);
		}
		// Report, data source and cell are saved here and restored in finally, so a nested
		// evaluation of another cell hands the caller's context back.
		Object oldReport = calculator.getAttribute(Report.class);
		Object oldSource = calculator.getAttribute(TableDataSource.class);
		ColumnRow oldColumnRow = calculator.getCurrentColumnRow();
		calculator.setAttribute(Report.class, report);
		calculator.setAttribute(TableDataSource.class, tds);
		calculator.setCurrentColumnRow(ColumnRow.valueOf(ce.getColumn(), ce.getRow()));
		try {
			String content = rf.getTransferContent() != null ? rf.getTransferContent() : rf.getPureContent();
			try {
				rf.setResult(calculator.evalValue(content));
			} catch (UtilEvalError e) {
				com.fr.base.FRContext.getLogger().error("error happens at calculating cell " + ce + ", formula " + content + ": " + e.getMessage(), e);
				rf.setResult(Primitive.ERROR_VALUE);
			}
			List executed = (List) calculator.getAttribute(EXECUTED_LIST);
			if (executed == null) {
				executed = new ArrayList();
				calculator.setAttribute(EXECUTED_LIST, executed);
			}
			// Recorded even when the result is ERROR_VALUE, so resetResultFormulaState resets it
			// too.
			executed.add(rf);
		} finally {
			calculator.setAttribute(Report.class, oldReport);
			calculator.setAttribute(TableDataSource.class, oldSource);
			calculator.setCurrentColumnRow(oldColumnRow);
			if (checkCycle && evaluating != null) {
				evaluating.remove(ce);
			}
		}
	}

	/** Makes the formulas executed since the last reset run again in the next recalculation. */
	public static void resetResultFormulaState(Calculator calculator) {
		List executed = (List) calculator.getAttribute(EXECUTED_LIST);
		if (executed != null) {
			for (int i = 0; i < executed.size(); i++) {
				((ResultFormula) executed.get(i)).resetExecuted();
			}
		}
		// REC_CE_LIST is removed too, so cycle checks stay off until a caller sets a new list.
		calculator.removeAttribute(EXECUTED_LIST);
		calculator.removeAttribute(REC_CE_LIST);
	}
}
