package com.fr.general;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An array value of formulas.
 */
public class FArray implements Serializable {

    private final List<Object> list = new ArrayList<Object>();

    public FArray() {
    }

    public FArray(Object[] values) {
        for (int i = 0; i < values.length; i++) {
            list.add(values[i]);
        }
    }

    public int length() {
        return list.size();
    }

    public Object elementAt(int index) {
        return list.get(index);
    }

    public void add(Object value) {
        list.add(value);
    }
}
