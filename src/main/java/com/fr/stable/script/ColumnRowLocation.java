package com.fr.stable.script;

/** The left or up location modifier of a cell reference, as in A2[B1:2;C1:1]; ALL is written !0. */
public class ColumnRowLocation {
	/**
	 * ALL is recognised by reference only; another location with no dims is written as an empty
	 * string, not "!0".
	 */
	public static final ColumnRowLocation ALL = new ColumnRowLocation(new LocationDim[0]);

	private LocationDim[] dims;

	public ColumnRowLocation(LocationDim[] dims) {
		this.dims = dims;
	}

	public LocationDim[] getDims() {
		return dims;
	}

	public String toString() {
		if (this == ALL) {
			return "!0";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dims.length; i++) {
			sb.append(i == 0 ? "" : ",").append(dims[i]);
		}
		return sb.toString();
	}
}
