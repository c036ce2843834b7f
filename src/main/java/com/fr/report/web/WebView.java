package com.fr.report.web;

/** The web settings of one mode of showing a report. */
public class WebView {
}
