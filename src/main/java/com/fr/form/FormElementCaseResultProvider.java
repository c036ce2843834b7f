package com.fr.form;

/** The result of a form's report block, kept by the session under the block's name. */
public interface FormElementCaseResultProvider {
}
