package com.fr.report.fun;

/**
 * A plug-in that finds the id of a user from the name given to the workflow.
 */
public interface ResolveUsernameProcessor {

    long resolveUsername(String username);
}
