package com.fr.general;

/** The kinds of report execution the server records. */
public enum DeclareRecordType {
	/**
	 * The only constant of this type.
	 */
	EXECUTE_TYPE_VIEW
}
