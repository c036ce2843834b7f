package com.fr.report.web;

/** The printers a report may be printed on from the server. */
public class Printer {

    private String[] printers;

    /** The names of the printers; null when none are named. */
    public String[] getPrinters() {
        // Returns the array itself, so a caller's changes to it reach this object.
        return printers;
    }
}
