package com.fr.report.fun;

/** A plugin's way of turning a user's name or id, as written, into the user's id. */
public interface ResolveUsernameProcessor {

	long resolveUsername(String userName);
}
