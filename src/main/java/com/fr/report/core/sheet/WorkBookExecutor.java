package com.fr.report.core.sheet;

import com.fr.main.impl.WorkBook;

import java.util.Map;

/**
 * Executes the sheets of a template book with the parameters.
 */
public class WorkBookExecutor {

    protected final WorkBook workBook;
    protected final Map parameterMap;

    /**
     * Both are stored as given; the map is not copied.
     */
    public WorkBookExecutor(WorkBook workBook, Map parameterMap) {
        this.workBook = workBook;
        this.parameterMap = parameterMap;
    }
}
