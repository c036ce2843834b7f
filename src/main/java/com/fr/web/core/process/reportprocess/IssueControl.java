package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * When a task is issued, from the JSON {startTime "yyyy-MM-dd HH:mm:ss", onlyOnce, period (days)}:
 * once at the start time, or from then on every period. An empty start time means now.
 */
public class IssueControl {
    /**
     * One day in milliseconds; long, so period * DAY is computed in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private String startTime;
    private boolean onlyOnce;
    private int period;

    public IssueControl(JSONObject json) {
        this.startTime = json.optString(ProcessManager.START_TIME);
        // Without onlyOnce in the JSON a task is issued once; period defaults to 1 day.
        this.onlyOnce = json.optBoolean(ProcessManager.ONLY_ONCE, true);
        this.period = json.optInt("period", 1);
    }

    public void issueTask(final ProcessTask task) throws Exception {
        // Parsed in the server's time zone; a malformed time throws before any timer is made.
        Date start = startTime.length() == 0 ? new Date() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime);
        // A daemon timer, so it does not keep the JVM alive; each issued task gets its own timer
        // thread.
        Timer timer = new Timer(true);
        TimerTask issue = new TimerTask() {
            public void run() {
                try {
                    task.issue();
                    if (onlyOnce) {
                        task.makeIssueOver();
                    }
                } catch (Exception e) {
                    // Caught here, since an exception out of run would end the timer's thread and
                    // every later run.
                    FRContext.getLogger().error(e.getMessage());
                }
            }
        };
        if (onlyOnce) {
            // A start time already past runs at once.
            timer.schedule(issue, start);
        } else {
            // Fixed delay: a late run pushes the later ones back. E.g. period 7 gives 604,800,000
            // ms between runs.
            timer.schedule(issue, start, period * DAY);
        }
        ProcessManager.registerIssue(task.getId(), timer);
    }
}
