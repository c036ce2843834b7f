package com.fr.stable.web;

import com.fr.web.core.SessionIDInfor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** What a request for a report names: the reportlet that answers it. */
public interface Weblet {

	/** The session that shows this reportlet to the client with the parameters; null when there is none to show. */
	SessionIDInfor createSessionIDInfor(HttpServletRequest req, String remoteAddress, Map parameterMap) throws Exception;
}
