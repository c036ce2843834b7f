package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.ProcessLog;

import java.util.List;

/**
 * Stores and finds the workflow's log entries in the platform's database, one session per call.
 */
public class ProcessLogDAO {
    private static final ProcessLogDAO INSTANCE = new ProcessLogDAO();

    private ProcessLogDAO() {
    }

    public static ProcessLogDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(ProcessLog obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessLogSession();
        try {
            return session.save(obj);
        } finally {
            session.closeSession();
        }
    }

    public List<ProcessLog> listByFieldValue(String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessLogSession();
        try {
            return session.listByFieldValue(ProcessLog.class, fieldName, value);
        } finally {
            session.closeSession();
        }
    }
}
