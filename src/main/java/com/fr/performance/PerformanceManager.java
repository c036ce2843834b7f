package com.fr.performance;

import com.fr.performance.status.ReportStatus;
import com.fr.stable.monitor.MemoryHelper;

/**
 * Watches the work of the report sessions: each thread's current status, and memory as cells are
 * added.
 */
public class PerformanceManager {

    private static final RuntimeMonitor RUNTIME_MONITOR = new RuntimeMonitor();
    private static final Recorder RECORDER = new Recorder();

    private PerformanceManager() {
    }

    public static Recorder getRecorder() {
        return RECORDER;
    }

    public static RuntimeMonitor getRuntimeMonitor() {
        return RUNTIME_MONITOR;
    }

    public static class RuntimeMonitor {
        /**
         * Each thread keeps its own status, so sessions on different threads do not see each
         * other's.
         */
        private final ThreadLocal<ReportStatus> status = new ThreadLocal<ReportStatus>();

        public void setCurrentSessionStatus(ReportStatus reportStatus) {
            status.set(reportStatus);
        }

        /**
         * Adding count units of unitSize bytes: stops the work (the memory alarm's exception) when
         * memory runs short.
         */
        public void checkAddUnitCount(int count, int unitSize) {
            // count and unitSize do not affect the check; only the memory alarm's condition
            // decides.
            MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
        }
    }

    /** Records what the current session did; the server keeps no records, so this does nothing. */
    public static class Recorder {

        /** Ends the record of the current session. */
        public void completeRecorder() {
        }
    }
}
