/*
 * Holds the book and actor from its constructor and passes both to every session it creates, so
 * all sessions share the same book object.
 */
package com.fr.web.reportlet;

import com.fr.main.TemplateWorkBook;
import com.fr.report.stable.fun.Actor;
import com.fr.stable.web.Weblet;
import com.fr.web.Browser;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionIDInfor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A template held in memory (not read from a file), shown with its own actor.
 */
public class EmbeddedTplReportlet implements Weblet {

    private TemplateWorkBook book;
    private Actor actor;

    public EmbeddedTplReportlet(TemplateWorkBook book, Actor actor) {
        this.book = book;
        this.actor = actor;
    }

    public Actor getActor() {
        return actor;
    }

    public SessionIDInfor createSessionIDInfor(HttpServletRequest req, String remoteAddress, Map parameterMap) {
        // The template path is null because the book comes from no file. The browser is the one
        // Browser.resolve reads from the request.
        return new ReportSessionIDInfor(remoteAddress, parameterMap, book, null, actor, null, Browser.resolve(req).toString());
    }
}
