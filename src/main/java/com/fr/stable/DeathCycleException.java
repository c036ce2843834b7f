package com.fr.stable;

/** Cells whose formulas depend on each other in a circle. */
public class DeathCycleException extends RuntimeException {
	/**
	 * Unchecked, so it passes up through calculation code without being declared.
	 */
	public DeathCycleException(String message) {
		super(message);
	}
}
