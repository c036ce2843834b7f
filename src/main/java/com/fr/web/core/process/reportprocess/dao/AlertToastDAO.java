package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.AlertToast;

import java.util.List;

/**
 * Stores and finds alert toasts (beside the task instances) in the platform's database, one session per call.
 */
public class AlertToastDAO {
    private static final AlertToastDAO INSTANCE = new AlertToastDAO();

    private AlertToastDAO() {
    }

    public static AlertToastDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(AlertToast obj) throws Exception {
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
            return session.deleteByID(AlertToast.class, id);
        } finally {
            session.closeSession();
        }
    }

    public List<AlertToast> findAll() throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.findAll(AlertToast.class);
        } finally {
            session.closeSession();
        }
    }

    public List<AlertToast> listByFieldValue(String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.listByFieldValue(AlertToast.class, fieldName, value);
        } finally {
            session.closeSession();
        }
    }
}
