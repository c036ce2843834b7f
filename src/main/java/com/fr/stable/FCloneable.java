package com.fr.stable;

/** A value that can be copied. */
public interface FCloneable extends Cloneable {
	/**
	 * Public, unlike Object's protected clone, so code holding this type can copy the value.
	 */
	Object clone() throws CloneNotSupportedException;
}
