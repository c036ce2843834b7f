/*
 * Holds four UNIT sizes, each with its own getter and setter; a setter replaces one side without
 * touching the others, and nothing checks the values, so a null given here comes back unchanged.
 */
package com.fr.base;

import com.fr.stable.unit.UNIT;

/** The four margins of a printed page. */
public class Margin {
	private UNIT top;
	private UNIT left;
	private UNIT bottom;
	private UNIT right;

	/**
	 * Arguments come as top, left, bottom, right, so a caller passing them clockwise (top, right,
	 * bottom, left) would swap left and right.
	 */
	public Margin(UNIT top, UNIT left, UNIT bottom, UNIT right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public UNIT getTop() {
		return top;
	}

	public void setTop(UNIT top) {
		this.top = top;
	}

	public UNIT getLeft() {
		return left;
	}

	public void setLeft(UNIT left) {
		this.left = left;
	}

	public UNIT getBottom() {
		return bottom;
	}

	public void setBottom(UNIT bottom) {
		this.bottom = bottom;
	}

	public UNIT getRight() {
		return right;
	}

	public void setRight(UNIT right) {
		this.right = right;
	}
}
