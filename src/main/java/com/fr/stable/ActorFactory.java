package com.fr.stable;

import com.fr.report.stable.fun.Actor;

import javax.servlet.http.HttpServletRequest;

/**
 * The actor of the mode a request asks for by its "op": "view" for data analysis, page mode
 * for anything else.
 */
public class ActorFactory {

    private static final Actor PAGE = new AbstractActor() {
    };
    private static final Actor VIEW = new ViewActor();

    private ActorFactory() {
    }

    public static Actor getActor(HttpServletRequest req) {
        return getActor(req.getParameter("op"));
    }

    public static Actor getActor(String op) {
        if ("view".equals(op)) {
            return VIEW;
        }
        return PAGE;
    }
}
