package com.fr.form;

/**
 * A report block of a form, known by its name.
 */
public interface FormElementCaseProvider {

    String getName();

    void setName(String name);
}
