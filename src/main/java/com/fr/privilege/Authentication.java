package com.fr.privilege;

/**
 * Who is using a report session, as the platform authenticated the request: the user's roles.
 */
public interface Authentication {

    /**
     * This may return null; getRoleFromCalculator then treats the user as having no roles.
     */
    String[] getRoles();
}
