package com.fr.performance;

/**
 * The performance records of sessions. The server keeps none: the recorder's calls do nothing.
 */
public class PerformanceManager {

    private static final Recorder RECORDER = new Recorder();

    private PerformanceManager() {
    }

    public static Recorder getRecorder() {
        return RECORDER;
    }

    /** Records what the current session did. */
    public static class Recorder {

        /** Ends the record of the current session. */
        public void completeRecorder() {
        }
    }
}
