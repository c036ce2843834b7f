package com.fr.data.util.function;

/**
 * The calculator attribute under which a sheet's run keeps the names of the data sets it is in.
 */
public class CurrentContextDataSetFunction {
	/**
	 * Readers and writers of the attribute must use this same string as the key.
	 */
	public static final String CUR_DSNAME = "CUR_DSNAME";
}
