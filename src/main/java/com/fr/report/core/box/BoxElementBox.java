package com.fr.report.core.box;

/**
 * The expansion record of one template cell as the analysis mode keeps it: which cell leads its
 * expansion on the left. Two marks stand for "expands by itself as a formula" and "no lead".
 */
public class BoxElementBox {
	public static final BoxElementBox BEB_SELF_MARK_EXPAND_FORMULA = new BoxElementBox();
	public static final BoxElementBox BEB_ERROR = new BoxElementBox();

	public BoxElementBox leftLeadBEB;
}
