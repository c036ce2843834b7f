/*
 * Saves, finds and deletes ProcessNode rows through one shared instance. Each call opens its own
 * session from ProcessDAOManager and closes it in finally, even when the call throws, so no
 * session is shared between calls.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.ProcessNode;

/**
 * Stores and finds the nodes of processes in the platform's database, one session per call.
 */
public class ProcessNodeDAO {
    private static final ProcessNodeDAO INSTANCE = new ProcessNodeDAO();

    private ProcessNodeDAO() {
    }

    public static ProcessNodeDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(ProcessNode obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessNodeSession();
        try {
            return session.save(obj);
        } finally {
            session.closeSession();
        }
    }

    public ProcessNode findByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessNodeSession();
        try {
            // The cast holds because the session is asked for ProcessNode.class.
            return (ProcessNode) session.findByID(ProcessNode.class, id);
        } finally {
            session.closeSession();
        }
    }

    public boolean deleteByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessNodeSession();
        try {
            // Gives back whatever the session reports for the delete, and the session is already
            // closed when the caller gets it.
            return session.deleteByID(ProcessNode.class, id);
        } finally {
            session.closeSession();
        }
    }
}
