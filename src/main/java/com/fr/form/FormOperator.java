package com.fr.form;

import java.util.Map;

/**
 * The form designer's part available to reports: the icons of its widgets by class.
 */
public interface FormOperator {

    /**
     * A raw map, so callers cast its keys and values.
     */
    Map getFormIconMap();
}
