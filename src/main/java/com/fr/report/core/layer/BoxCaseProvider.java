package com.fr.report.core.layer;

/**
 * A result sheet that keeps the context its cells were expanded in.
 */
public interface BoxCaseProvider {

	/**
	 * The context the sheet's cells were expanded in.
	 */
	PageContext getSE();
}
