package com.fr.report.fun;

import com.fr.stable.web.Repository;

/** A plug-in that works on a report's session when its page is made. */
public interface ReportSessionHelpProvider {

    /**
     * Called with the repository of the page being made.
     */
    void dealWithSession(Repository repo);
}
