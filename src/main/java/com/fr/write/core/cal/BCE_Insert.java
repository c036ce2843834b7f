package com.fr.write.core.cal;

/**
 * A cell of a row (or column) appended in data entry; its relation node is set when it joins.
 */
public class BCE_Insert extends BCE_WRITE {

    public BCE_Insert(Object value) {
        // The cell starts with no rows and no relation node; the node is set when the cell joins.
        super(null, value, null);
    }

    public boolean isNewInsert() {
        return true;
    }
}
