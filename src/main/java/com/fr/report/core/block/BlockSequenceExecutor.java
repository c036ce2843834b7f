/*
 * Feeds a sheet's blocks to SequenceExecutor by index. For each block it gives the name, the
 * template, and a PageContext that runs the block with the shared parameters and with this
 * executor.
 */
package com.fr.report.core.block;

import com.fr.report.core.layer.PageContext;
import com.fr.report.core.sheet.SequenceExecutor;
import com.fr.report.core.sheet.SheetExecutor;
import com.fr.report.elementcase.ResultElementCase;
import com.fr.report.elementcase.TemplateElementCase;
import com.fr.report.poly.PolyECBlock;
import com.fr.report.report.TemplateReport;
import com.fr.report.stable.fun.Actor;

import java.util.Map;

/**
 * Runs the report blocks of a sheet of several blocks, a block named by another's formula
 * (block~A1) first.
 */
public class BlockSequenceExecutor extends SequenceExecutor {

	private TemplateReport report;
	private PolyECBlock[] blocks;

	public BlockSequenceExecutor(TemplateReport report, PolyECBlock[] blocks, Map parameterMap, Actor actor) {
		// Indexes into the sequence are indexes into blocks.
		super(blocks.length, parameterMap, actor);
		this.report = report;
		this.blocks = blocks;
	}

	protected String getTargetName(int index) {
		return blocks[index].getBlockName();
	}

	public TemplateElementCase getTemplateByIndex(int index) {
		return blocks[index];
	}

	protected SheetExecutor createExecutor(int index) {
		return new PageContext(report, blocks[index], parameterMap, this);
	}

	/**
	 * Expansion runs first, and its result goes into the step for a sheet of blocks, whose result
	 * is the block's.
	 */
	protected ResultElementCase run(SheetExecutor executor) {
		return (ResultElementCase) executor.execute4Poly(actor, executor.execute4Expand(actor));
	}
}
