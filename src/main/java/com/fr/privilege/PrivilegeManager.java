package com.fr.privilege;

import com.fr.script.Calculator;

/**
 * The roles of the user a report is computed for.
 */
public class PrivilegeManager {

    /**
     * The session's authentication, as formulas see it.
     */
    public static final String CURRENT_AUTHENTICATION = "Current_Au";

    private PrivilegeManager() {
    }

    /**
     * The roles of the session's authenticated user; none when the session has no user.
     */
    public static String[] getRoleFromCalculator(Calculator calculator) {
        // A null value, or any value that is not an Authentication, means no roles.
        Object authentication = calculator.resolveVariable(CURRENT_AUTHENTICATION);
        if (authentication instanceof Authentication) {
            String[] roles = ((Authentication) authentication).getRoles();
            // A null roles array becomes an empty one, so callers never get null.
            return roles == null ? new String[0] : roles;
        }
        return new String[0];
    }
}
