package com.fr.base;

import com.fr.stable.unit.UNIT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Sizes by index (row heights or column widths); an index never set has the default size.
 */
public class DynamicUnitList implements Cloneable, Serializable {

    private UNIT defaultValue;
    private List<UNIT> list = new ArrayList<UNIT>();

    public DynamicUnitList(UNIT defaultValue) {
        this.defaultValue = defaultValue;
    }

    public UNIT get(int index) {
        UNIT value = index >= 0 && index < list.size() ? list.get(index) : null;
        return value == null ? defaultValue : value;
    }

    public void set(int index, UNIT value) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    public void remove(int index) {
        if (index < list.size()) {
            list.remove(index);
        }
    }

    public int size() {
        return list.size();
    }

    public Object clone() throws CloneNotSupportedException {
        DynamicUnitList cloned = (DynamicUnitList) super.clone();
        cloned.list = new ArrayList<UNIT>(list);
        return cloned;
    }
}
