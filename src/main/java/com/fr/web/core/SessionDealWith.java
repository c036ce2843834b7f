package com.fr.web.core;

import com.fr.base.FRContext;
import com.fr.general.VT4FR;
import com.fr.stable.StableUtils;
import com.fr.stable.web.Weblet;
import com.fr.web.utils.WebUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The sessions of the server by id. A session not used for the setting fr.session.timeout
 * (minutes, default 30) is released and dropped by a sweep that runs every minute.
 */
public class SessionDealWith {

    /**
     * Concurrent, since requests add and look up sessions while the sweep thread removes them.
     */
    private static final Map<String, SessionIDInfor> SESSIONS = new ConcurrentHashMap<String, SessionIDInfor>();

    static {
        // A daemon thread, so the sweep does not keep the JVM from exiting.
        ScheduledExecutorService sweep = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "session-sweep");
            t.setDaemon(true);
            return t;
        });
        // First run a minute after the class loads, then a minute after each run ends, so a slow
        // sweep delays the next.
        sweep.scheduleWithFixedDelay(SessionDealWith::releaseIdleSessions, 1, 1, TimeUnit.MINUTES);
    }

    private SessionDealWith() {
    }

    /**
     * A new session for the weblet and the request's parameters, registered; null when the weblet shows none.
     * Without a licence the session's handleUnregister may refuse it first.
     */
    public static String generateSessionID(HttpServletRequest req, HttpServletResponse res, Weblet weblet) throws Exception {
        SessionIDInfor infor = weblet.createSessionIDInfor(req, req.getRemoteAddr(), WebUtils.parameters4SessionIDInfor(req));
        if (infor == null) {
            return null;
        }
        // Checked before the session is registered, so handleUnregister acts on it before any
        // request can find it by id.
        if (!VT4FR.isLicAvailable(StableUtils.getBytes())) {
            infor.handleUnregister();
        }
        infor.applySessionIDInforParameters(req);
        // Registered last, once filled; a session already under the same id would be replaced.
        SESSIONS.put(infor.getSessionID(), infor);
        return infor.getSessionID();
    }

    public static boolean hasSessionID(String sessionID) {
        // The null check matters: ConcurrentHashMap throws on a null key.
        return sessionID != null && SESSIONS.containsKey(sessionID);
    }

    /** The session of the id, marked as used now; null when there is none. */
    public static SessionIDInfor getSessionIDInfor(String sessionID) {
        // Same null check as in hasSessionID, for the same reason.
        SessionIDInfor infor = sessionID == null ? null : SESSIONS.get(sessionID);
        if (infor != null) {
            infor.updateTime();
        }
        return infor;
    }

    /**
     * The report session of the id, marked as used now, for a service that answers on it; when there
     * is none, answers 404 "No session ID" and gives null.
     */
    public static ReportSessionIDInfor getReportSessionIDInfor(String sessionID, HttpServletResponse res) throws IOException {
        // The lookup also marks the session as used, so answering on it keeps it from expiring.
        ReportSessionIDInfor infor = (ReportSessionIDInfor) getSessionIDInfor(sessionID);
        if (infor == null) {
            // The caller must check for null: the response has already been sent.
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No session " + sessionID);
        }
        return infor;
    }

    /** Releases and drops the sessions idle longer than the timeout. */
    static void releaseIdleSessions() {
        // Read at each sweep, so a changed timeout holds from the next run. E.g. timeout 30:
        // sessions unused for more than 1,800,000 ms go.
        long idleSince = System.currentTimeMillis() - Long.getLong("fr.session.timeout", 30) * 60000L;
        for (Iterator<SessionIDInfor> it = SESSIONS.values().iterator(); it.hasNext(); ) {
            SessionIDInfor infor = it.next();
            if (infor.lastAccessTime < idleSince) {
                // Removed before release, so a failing release neither keeps the session
                // registered nor stops the sweep; the error is only logged.
                it.remove();
                try {
                    infor.release();
                } catch (Exception e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
        }
    }
}
