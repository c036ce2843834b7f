package com.fr.web.core.progress;

/**
 * How far a long task (a submit, its verify) has come: its stage, the count of steps of the stage
 * and the step it is at. It is kept on the calculator under KEY; without one nothing is recorded.
 */
public class ProgressMonitor {

    public static final String KEY = "ProgressMonitor";

    private short stage;
    private int total;
    private int current;

    /**
     * Starts the stage with its count of steps (start), or moves it to the given step.
     */
    public static void update(ProgressMonitor monitor, short stage, boolean start, int value) {
        // A null monitor means nothing is recorded, so callers need not check first.
        if (monitor == null) {
            return;
        }
        monitor.stage = stage;
        // A start resets the step. For example, (true, 5) then (false, 3) is step 3 of 5.
        if (start) {
            monitor.total = value;
            monitor.current = 0;
        } else {
            monitor.current = value;
        }
    }
}
