package com.fr.report.cell.painter.barcode;

/**
 * The text cannot be drawn as the barcode asked for.
 */
public class BarcodeException extends Exception {

    public BarcodeException(String message) {
        super(message);
    }

    public BarcodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
