package com.fr.web;

import com.fr.stable.web.Repository;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.SessionIDInfor;

/**
 * What a repository carries besides the request.
 */
public class RepositoryHelper {

    private RepositoryHelper() {
    }

    /** The session of the repository's request; null for a repository of no session. */
    public static SessionIDInfor getSessionIDInfor(Repository repo) {
        // Any other repository gives null, so callers that need a session must check for it.
        return repo instanceof ReportRepositoryDeal ? ((ReportRepositoryDeal) repo).getSessionIDInfor() : null;
    }
}
