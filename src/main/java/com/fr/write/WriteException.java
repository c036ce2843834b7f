package com.fr.write;

/**
 * A data-entry step that cannot be done: a cell that is absent or cannot take appended rows.
 */
public class WriteException extends Exception {

    public WriteException(String message) {
        super(message);
    }
}
