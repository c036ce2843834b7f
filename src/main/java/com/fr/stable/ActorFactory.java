package com.fr.stable;

import com.fr.report.stable.fun.Actor;

import javax.servlet.http.HttpServletRequest;

/**
 * The actor of the mode a request asks for by its "op": page mode for now (data analysis and
 * data entry join with their jobs).
 */
public class ActorFactory {

    private static final Actor PAGE = new AbstractActor() {
    };

    private ActorFactory() {
    }

    public static Actor getActor(HttpServletRequest req) {
        return getActor(req.getParameter("op"));
    }

    public static Actor getActor(String op) {
        if ("write".equals(op)) return new WriteActor();
        return PAGE;
    }
}
