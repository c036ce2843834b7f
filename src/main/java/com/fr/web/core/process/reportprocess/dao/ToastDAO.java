/*
 * Gives one set of save, delete and query calls for any SystemToast subtype, chosen by the class
 * handed to the constructor; RemindToastDAO is one such subclass. Every method opens a session
 * from the task-instance factory, whose configuration maps the toast tables beside the task
 * instances, and closes it in finally.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.SystemToast;

import java.util.List;

/**
 * Stores and finds toasts of one kind (beside the task instances) in the platform's database, one session per call.
 */
class ToastDAO<T extends SystemToast> {
    /**
     * The toast class tells the session which table deleteByID, findAll and listByFieldValue work
     * on; save needs no class because it gets the object itself.
     */
    private final Class<T> toastClass;

    /**
     * Package-private, so only subclasses or classes in this package pick a toast type.
     */
    ToastDAO(Class<T> toastClass) {
        this.toastClass = toastClass;
    }

    /** Inserts the row and gives its new id. */
    public long save(T obj) throws Exception {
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
            return session.deleteByID(toastClass, id);
        } finally {
            session.closeSession();
        }
    }

    public List<T> findAll() throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.findAll(toastClass);
        } finally {
            session.closeSession();
        }
    }

    public List<T> listByFieldValue(String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.listByFieldValue(toastClass, fieldName, value);
        } finally {
            session.closeSession();
        }
    }
}
