package com.fr.privilege.authentication;

import com.fr.privilege.Authentication;
import com.fr.privilege.PrivilegeManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The authentication of the user behind a request.
 */
public class AuthenticationFactory {

    private AuthenticationFactory() {
    }

    /** The authentication the platform left in the request's HTTP session; null when the user is not logged in. */
    public static Authentication exAuth4CommonAccess(HttpServletRequest req) {
        // With false, a request without a session gets no new one and counts as not logged in.
        HttpSession session = req.getSession(false);
        // This is the same attribute name as the formula variable that PrivilegeManager reads.
        Object au = session == null ? null : session.getAttribute(PrivilegeManager.CURRENT_AUTHENTICATION);
        return au instanceof Authentication ? (Authentication) au : null;
    }
}
