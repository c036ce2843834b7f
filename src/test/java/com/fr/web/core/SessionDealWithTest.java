package com.fr.web.core;

import com.fr.main.impl.WorkBook;
import com.fr.stable.ActorFactory;
import com.fr.web.reportlet.EmbeddedTplReportlet;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionDealWithTest {

    @Test
    public void idleSessionsAreReleasedAndDropped() throws Exception {
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameterNames".equals(method.getName()) ? Collections.emptyEnumeration() : null);
        String id = SessionDealWith.generateSessionID(req, null, new EmbeddedTplReportlet(new WorkBook(), ActorFactory.getActor("page")));
        ReportSessionIDInfor infor = (ReportSessionIDInfor) SessionDealWith.getSessionIDInfor(id);
        SessionDealWith.releaseIdleSessions();
        assertTrue(SessionDealWith.hasSessionID(id));
        System.setProperty("fr.session.timeout", "0");
        try {
            Thread.sleep(5);
            SessionDealWith.releaseIdleSessions();
        } finally {
            System.clearProperty("fr.session.timeout");
        }
        assertFalse(SessionDealWith.hasSessionID(id));
        assertNull(infor.getWorkBookDefine());
    }
}
