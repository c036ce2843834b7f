package com.fr.stable;

import java.io.Serializable;

/** A range of indexes "from" (inclusive) "to" (exclusive), open to change. */
public class FT implements Serializable {
	/**
	 * The fields are public and nothing keeps from no greater than to.
	 */
	public int from;
	public int to;

	public FT(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public String toString() {
		// Printed half-open: from 3 to 5 prints "[3,5)" and covers indexes 3 and 4.
		return "[" + from + "," + to + ")";
	}
}
