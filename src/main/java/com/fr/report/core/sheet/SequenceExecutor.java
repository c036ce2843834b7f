package com.fr.report.core.sheet;

import com.fr.general.ComparatorUtils;
import com.fr.parser.BlockIntervalLiteral;
import com.fr.parser.SheetIntervalLiteral;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.stable.fun.Actor;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs the element cases of one whole (the sheets of a book, the blocks of a sheet, the report
 * blocks of a form) so that a formula reaching into another one (Sheet2!A1, block~A1) finds it
 * calculated: the one named is run first, while the one naming it waits.
 */
public abstract class SequenceExecutor {

	protected Map parameterMap;
	protected Actor actor;

	private SheetExecutor[] executors;
	private ResultElementCase[] results;
	/**
	 * An index is marked from the start to the end of its run. A reference back to it while it
	 * runs finds no result instead of running it again, which ends a cycle of sheets naming each
	 * other.
	 */
	private boolean[] executing;
	/** The indexes being run now, the innermost last. */
	private LinkedList<Integer> running = new LinkedList<Integer>();

	protected SequenceExecutor(int count, Map parameterMap, Actor actor) {
		this.parameterMap = parameterMap;
		this.actor = actor;
		this.executors = new SheetExecutor[count];
		this.results = new ResultElementCase[count];
		this.executing = new boolean[count];
	}

	/** The name formulas use for the element case at the index. */
	protected abstract String getTargetName(int index);

	public abstract TemplateElementCase getTemplateByIndex(int index);

	protected abstract SheetExecutor createExecutor(int index);

	/** Runs the executor made for the index to its result. */
	protected abstract ResultElementCase run(SheetExecutor executor);

	/**
	 * The first index whose name matches; -1 when none does.
	 */
	public int getTargetIndexByTargetName(String name) {
		for (int i = 0; i < executors.length; i++) {
			if (ComparatorUtils.equals(getTargetName(i), name)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentExecutorIndex(SheetExecutor executor) {
		for (int i = 0; i < executors.length; i++) {
			if (executors[i] == executor) {
				return i;
			}
		}
		return -1;
	}

	/** The index being run now; 0 before any run. */
	public int getCurrentSheetIndex() {
		return running.isEmpty() ? 0 : running.getLast().intValue();
	}

	public boolean isExecuting(int index) {
		return executing[index];
	}

	public SheetExecutor getExecutor(int index) {
		return executors[index];
	}

	public ResultElementCase getResultByIndex(int index) {
		return results[index];
	}

	/**
	 * Runs first every element case the formulas of the current one name (the sheet and block
	 * references of its cells) that has not run yet; one still running is read as it is.
	 */
	public void checkTargetExecuteSequence(List literals, SheetExecutor current) {
		for (int i = 0, len = literals.size(); i < len; i++) {
			Object literal = literals.get(i);
			String name = literal instanceof SheetIntervalLiteral ? ((SheetIntervalLiteral) literal).getSheetName()
					: literal instanceof BlockIntervalLiteral ? ((BlockIntervalLiteral) literal).getBlockName() : null;
			int index = getTargetIndexByTargetName(name);
			// Skips the current case itself and any case already run or running.
			if (index > -1 && executors[index] != current && !executing[index] && results[index] == null) {
				execute(index);
			}
		}
	}

	/** Runs the element case at the index, once; its result. */
	public ResultElementCase execute(int index) {
		// A failed run leaves no result and clears its marks in finally, so a later call runs it
		// again.
		if (results[index] == null && !executing[index]) {
			executing[index] = true;
			running.add(Integer.valueOf(index));
			try {
				// Stored before the run, so getExecutor and getCurrentExecutorIndex find it during
				// the run.
				executors[index] = createExecutor(index);
				results[index] = run(executors[index]);
			} finally {
				executing[index] = false;
				running.removeLast();
			}
		}
		return results[index];
	}
}
