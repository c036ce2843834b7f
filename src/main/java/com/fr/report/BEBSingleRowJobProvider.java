package com.fr.report;

/**
 * A job run once per expanded data row with the values of that row.
 */
public interface BEBSingleRowJobProvider {

    /**
     * Each call gets one row's values; any exception is passed to the caller.
     */
    void doJob(Object[] rowValues) throws Exception;
}
