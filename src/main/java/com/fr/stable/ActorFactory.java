package com.fr.stable;

import com.fr.report.stable.fun.Actor;

import javax.servlet.http.HttpServletRequest;

/**
 * The actor of the mode a request asks for by its "op": data entry ("write"), data analysis
 * ("view"), else page mode.
 */
public class ActorFactory {

    /**
     * One shared instance serves every page request, so it must keep no per-request state. Write
     * and view get a new actor on each call.
     */
    private static final Actor PAGE = new AbstractActor() {
    };

    private ActorFactory() {
    }

    public static Actor getActor(HttpServletRequest req) {
        return getActor(req.getParameter("op"));
    }

    public static Actor getActor(String op) {
        if ("write".equals(op)) return new WriteActor();
        if ("view".equals(op)) return new ViewActor();
        // A null or unknown op gives page mode.
        return PAGE;
    }
}
