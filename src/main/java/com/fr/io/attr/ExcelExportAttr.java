package com.fr.io.attr;

import java.io.Serializable;

/**
 * The Excel export settings of a report book: whether hidden rows and columns are exported, the
 * file's password and the sheets' protection password.
 */
public class ExcelExportAttr implements Serializable {

    private boolean exportHidedRow = false;
    private boolean exportHidedColumn = false;
    private String password;
    private String protectedWord;

    public boolean isExportHidedRow() {
        return exportHidedRow;
    }

    public boolean isExportHidedColumn() {
        return exportHidedColumn;
    }

    public String getPassword() {
        return password;
    }

    public String getProtectedWord() {
        return protectedWord;
    }
}
