/*
 * Keeps stashed data keyed by user id, task instance id and report path. saveOrUpdate and delete
 * both find their rows with the three-field map built by keys, each inside one session that is
 * closed in finally; listByFieldValues lets callers query with any field map they build.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.StashData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the stashed data of task instances, one row per user, task instance and report.
 */
public class StashDataDAO {
    private static final StashDataDAO INSTANCE = new StashDataDAO();

    private StashDataDAO() {
    }

    public static StashDataDAO getInstance() {
        return INSTANCE;
    }

    public List<StashData> listByFieldValues(Map fieldValues) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createStashDataSession();
        try {
            return session.listByFieldValues(StashData.class, fieldValues);
        } finally {
            session.closeSession();
        }
    }

    /** Replaces the data the user stashed for the report of the task instance, or adds it. */
    public void saveOrUpdate(long userId, long taskImplId, String reportPath, String data) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createStashDataSession();
        try {
            // The lookup and the write share one session; if more than one row matches the key,
            // only the first one returned is updated and the others keep their old data.
            List list = session.listByFieldValues(StashData.class, keys(userId, taskImplId, reportPath));
            if (list.isEmpty()) {
                session.save(new StashData(userId, taskImplId, reportPath, data));
            } else {
                StashData stash = (StashData) list.get(0);
                stash.setData(data);
                session.update(stash);
            }
        } finally {
            session.closeSession();
        }
    }

    /** Drops the data the user stashed for the report of the task instance. */
    public void delete(long userId, long taskImplId, String reportPath) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createStashDataSession();
        try {
            // Every matching row is deleted, not only the first, so duplicate rows under one key
            // all go; no match leaves the table as it was.
            List list = session.listByFieldValues(StashData.class, keys(userId, taskImplId, reportPath));
            for (int i = 0; i < list.size(); i++) {
                session.delete(list.get(i));
            }
        } finally {
            session.closeSession();
        }
    }

    private static Map keys(long userId, long taskImplId, String reportPath) {
        // The map's keys are StashData's field-name constants and its values are the boxed ids and
        // the path, so a lookup matches on all three fields together.
        Map keys = new HashMap();
        keys.put(StashData.USER_ID, userId);
        keys.put(StashData.TASK_ID, taskImplId);
        keys.put(StashData.REPORT_PATH, reportPath);
        return keys;
    }
}
