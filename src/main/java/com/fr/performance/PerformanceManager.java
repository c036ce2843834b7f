package com.fr.performance;

import com.fr.performance.status.ReportStatus;
import com.fr.stable.monitor.MemoryHelper;

/**
 * Watches the work of the report sessions: each thread's current status, and memory as cells are
 * added.
 */
public class PerformanceManager {

    private static final RuntimeMonitor RUNTIME_MONITOR = new RuntimeMonitor();

    public static RuntimeMonitor getRuntimeMonitor() {
        return RUNTIME_MONITOR;
    }

    public static class RuntimeMonitor {
        private final ThreadLocal<ReportStatus> status = new ThreadLocal<ReportStatus>();

        public void setCurrentSessionStatus(ReportStatus reportStatus) {
            status.set(reportStatus);
        }

        /**
         * Adding count units of unitSize bytes: stops the work (the memory alarm's exception) when
         * memory runs short.
         */
        public void checkAddUnitCount(int count, int unitSize) {
            MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet();
        }
    }
}
