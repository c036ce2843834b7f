package com.fr.report.cell.cellattr.core;

import com.fr.main.workbook.ResultWorkBook;

import java.io.Serializable;

/**
 * The value of a cell holding an executed sub-report: the sub-report's result book.
 */
public class ResultSubReport implements Serializable {

    private final ResultWorkBook resultWorkBook;

    /**
     * The book is held as given, not copied.
     */
    public ResultSubReport(ResultWorkBook resultWorkBook) {
        this.resultWorkBook = resultWorkBook;
    }
}
