package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.RemindToast;

import java.util.List;

/**
 * Stores and finds remind toasts (beside the task instances) in the platform's database, one session per call.
 */
public class RemindToastDAO {
    private static final RemindToastDAO INSTANCE = new RemindToastDAO();

    private RemindToastDAO() {
    }

    public static RemindToastDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(RemindToast obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.save(obj);
        } finally {
            session.closeSession();
        }
    }

    public boolean deleteByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.deleteByID(RemindToast.class, id);
        } finally {
            session.closeSession();
        }
    }

    public List<RemindToast> findAll() throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.findAll(RemindToast.class);
        } finally {
            session.closeSession();
        }
    }

    public List<RemindToast> listByFieldValue(String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.listByFieldValue(RemindToast.class, fieldName, value);
        } finally {
            session.closeSession();
        }
    }
}
