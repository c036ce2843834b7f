package com.fr.web.core;

import com.fr.form.FormElementCaseResultProvider;

/**
 * A session whose page holds widgets, among them report blocks whose results it may keep by name.
 */
public abstract class WidgetSessionIDInfor extends SessionIDInfor {

    /** The kept result of the report block of that name; a session without blocks keeps none. */
    public FormElementCaseResultProvider getElementCaseResult(String elementCaseName) {
        // Null means no kept result. A subclass that keeps results must override both methods, or
        // a put result is never found.
        return null;
    }

    /** Keeps the result of a report block; a session without blocks has nowhere to keep it. */
    public void putElementCaseResult(String elementCaseName, FormElementCaseResultProvider result) {
    }
}
