package com.fr.web.core.process.reportprocess.dao;

import com.fr.base.FRContext;
import com.fr.data.dao.DataAccessObjectSession;
import com.fr.stable.web.Repository;
import com.fr.web.RepositoryHelper;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.process.ProcessUtils;
import com.fr.write.StashDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data stashed on a write page, one WriteStashData row per report, the latest stash's; the
 * "write_stash" StashDataProvider, which gives a write page the stash of its user and report.
 */
public class WriteStashDataDAO implements StashDataProvider {
    private static final WriteStashDataDAO INSTANCE = new WriteStashDataDAO();

    private WriteStashDataDAO() {
    }

    public static WriteStashDataDAO getInstance() {
        return INSTANCE;
    }

    /** The data the current user stashed for the report of the page's session; null when none. */
    public String getStashData(Repository repo) {
        // The session info must be a ReportSessionIDInfor. This cast runs before the try, so a
        // failure here is not caught below.
        String reportPath = ((ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repo)).getBookPath();
        DataAccessObjectSession session = ProcessDAOManager.createStashDataSession();
        try {
            // Matches both user and report. Once another user has overwritten the report's row,
            // this user gets null.
            List list = session.listByFieldValues(WriteStashData.class, keys(ProcessUtils.getCurrentUserName(repo.getHttpServletRequest()), reportPath));
            return list.isEmpty() ? null : ((WriteStashData) list.get(0)).getData();
        } catch (Exception e) {
            // Errors are logged and then treated the same as having no stash.
            FRContext.getLogger().error(e.getMessage(), e);
            return null;
        } finally {
            session.closeSession();
        }
    }

    /** Replaces the stash of the report, whoever made it, by the user's data, or adds it. */
    public void saveOrUpdate(String userName, String reportPath, String data) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createStashDataSession();
        try {
            // Looks up by report only, so each report keeps one row whatever the user.
            List list = session.listByFieldValue(WriteStashData.class, WriteStashData.REPORT_PATH, reportPath);
            if (list.isEmpty()) {
                session.save(new WriteStashData(userName, reportPath, data));
            } else {
                WriteStashData stash = (WriteStashData) list.get(0);
                // The saving user becomes the row's owner. For example, if A stashes and then B
                // stashes, only B can read the stash.
                stash.setUsername(userName);
                stash.setData(data);
                session.update(stash);
            }
        } finally {
            session.closeSession();
        }
    }

    /** Drops the data the user stashed for the report. */
    public void delete(String userName, String reportPath) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createStashDataSession();
        try {
            // Matches user too, so a row now owned by another user is left in place.
            List list = session.listByFieldValues(WriteStashData.class, keys(userName, reportPath));
            for (int i = 0; i < list.size(); i++) {
                session.delete(list.get(i));
            }
        } finally {
            session.closeSession();
        }
    }

    private static Map keys(String userName, String reportPath) {
        Map keys = new HashMap();
        keys.put(WriteStashData.USER_NAME, userName);
        keys.put(WriteStashData.REPORT_PATH, reportPath);
        return keys;
    }
}
