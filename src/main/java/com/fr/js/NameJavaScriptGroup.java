package com.fr.js;

import java.io.Serializable;

/**
 * The hyperlinks of a cell or element.
 */
public class NameJavaScriptGroup implements Cloneable, Serializable {

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
