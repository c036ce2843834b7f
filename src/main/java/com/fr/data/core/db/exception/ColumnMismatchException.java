package com.fr.data.core.db.exception;

/**
 * A value that does not fit the type of its column; the message names the cell after
 * DBUtils.COLOMN_TYPE_PREFIX.
 */
public class ColumnMismatchException extends Exception {

    /**
     * The message is kept as given; no prefix is added here.
     */
    public ColumnMismatchException(String message) {
        super(message);
    }
}
