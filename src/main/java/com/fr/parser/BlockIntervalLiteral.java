package com.fr.parser;

import com.fr.stable.script.Atom;

/** A reference into a report block of a form: report0~A1 (or $report0~A1). */
public class BlockIntervalLiteral extends Atom {
	private String blockName;
	private Atom blockAtom;

	BlockIntervalLiteral(String blockName, Atom blockAtom) {
		this.blockName = blockName;
		this.blockAtom = blockAtom;
	}

	public String getBlockName() {
		return blockName;
	}

	public Atom getBlockAtom() {
		return blockAtom;
	}

	/**
	 * Joins blockName and blockAtom with ~, the separator the formula uses.
	 */
	public String toString() {
		return blockName + "~" + blockAtom;
	}
}
