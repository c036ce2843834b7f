package com.fr.base;

/** A formula ("=" and its text). (Borrowed: only the constructor; the formula engine owns this type.) */
public class Formula {
	private String content;

	public Formula(String content) {
		this.content = content;
	}
}
