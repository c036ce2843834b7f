package com.fr.write;

import com.fr.stable.web.Repository;

/** The data-entry values stashed for a session (registered as "write_stash"). */
public interface StashDataProvider {

    String getStashData(Repository repo);
}
