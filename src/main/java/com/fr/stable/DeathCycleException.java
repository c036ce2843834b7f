package com.fr.stable;

/** Formulas that reference each other in a loop. */
public class DeathCycleException extends RuntimeException {

	public DeathCycleException(String message) {
		super(message);
	}
}
