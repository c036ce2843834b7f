package com.fr.privilege;

/**
 * Who is using a report session, as the platform authenticated the request.
 */
public interface Authentication {
}
