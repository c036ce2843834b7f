package com.fr.web.core;

import com.fr.base.ParameterMapNameSpace;
import com.fr.base.io.IOFile;
import com.fr.data.TableDataSource;
import com.fr.performance.status.ReportStatus;
import com.fr.script.Calculator;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the server keeps for one opened template between requests: its id, the client's address,
 * the parameters it runs with, its title and path, and attributes set on the way.
 */
public abstract class SessionIDInfor implements Serializable {

    /**
     * A SecureRandom, so ids are hard to predict from ones already issued. Shared by all sessions.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    protected String sessionID;
    protected String remoteAddress;
    protected Map parameterMap4Execute;
    protected String webTitle;
    protected String bookPath;
    /** The client's browser, as Browser prints it. */
    protected String browser;
    /** The ids of the attachments (pictures) made for this session, removed with it. */
    protected List imageList = new ArrayList();
    /** When the session was last used (System.currentTimeMillis), for the expiry of idle sessions. */
    protected long lastAccessTime;
    /** What the session is doing, for the performance records. */
    protected ReportStatus status;
    /** The performance record of the session's last calculation; null when none is kept. */
    protected Object performanceInfo;
    /**
     * Concurrent, since requests on one session can set attributes at once.
     */
    private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    /** A new session gets a random id of decimal digits. */
    protected SessionIDInfor() {
        // The sign bit is cleared, so the id never has a minus sign: 0 to 9223372036854775807, up
        // to 19 digits. Uniqueness is not checked here.
        this.sessionID = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    public String getSessionID() {
        return sessionID;
    }

    /** Marks the session as used now. */
    public void updateTime() {
        // Until the first call lastAccessTime is 0, which the next sweep counts as idle.
        lastAccessTime = System.currentTimeMillis();
    }

    protected void setStatus(ReportStatus status) {
        this.status = status;
    }

    protected void setPerformanceInfo(Object performanceInfo) {
        this.performanceInfo = performanceInfo;
    }

    public Map getParameterMap4Execute() {
        return parameterMap4Execute;
    }

    /** The value of a session parameter; null when it has none. */
    public Object getParameterValue(String name) {
        // A null map and a missing name both give null.
        return parameterMap4Execute == null ? null : parameterMap4Execute.get(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /** Sets an attribute; null removes it. */
    public void setAttribute(String name, Object value) {
        // ConcurrentHashMap takes no null values, hence null removes instead of storing.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String getBookPath() {
        return bookPath;
    }

    public String getWebTitle() {
        return webTitle;
    }

    /**
     * A calculator for formulas sent by the page: it finds the session parameters by name, then the
     * session's own variables (resolveVariable).
     */
    public Calculator createSessionCalculator(HttpServletRequest req, HttpServletResponse res) {
        Calculator calculator = Calculator.createCalculator();
        // Pushed in this order; swapping the two pushes changes which wins when a parameter and a
        // session variable share a name.
        calculator.pushNameSpace(ParameterMapNameSpace.create(getParameterMap4Execute()));
        calculator.pushNameSpace(new AbstractNameSpace() {
            public Object getVariable(Object var, CalculatorProvider provider) {
                // Asks the subclass at each lookup, so the value reflects the session at that
                // moment.
                return resolveVariable(var, provider);
            }
        });
        return calculator;
    }

    /** The value of a variable only this session knows (the user, the template path...); null otherwise. */
    protected abstract Object resolveVariable(Object var, CalculatorProvider calculator);

    public abstract TableDataSource getTableDataSource();

    /** The template file the session shows. */
    public abstract IOFile getForm();

    /** Takes the parameters of a request into the session. */
    public abstract void applySessionIDInforParameters(HttpServletRequest req);

    /** The parameters for the parameter pane: the template's defaults overlaid with the session's values. */
    public abstract Map getParameterMap();

    /** Drops the calculated pages; they are made again when asked for. */
    public abstract void clearPageSet();

    /** Frees what the session holds, when it ends. */
    public abstract void release();

    /** Called when the server has no licence for what the session shows; nothing to refuse by default. */
    public void handleUnregister() {
    }
}
