package com.fr.web.output.exception;

/**
 * A part of a page that cannot be written out.
 */
public class OutputException extends Exception {
}
