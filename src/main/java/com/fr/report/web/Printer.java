package com.fr.report.web;

/** The printers a report may be printed on from the server. */
public class Printer {
}
