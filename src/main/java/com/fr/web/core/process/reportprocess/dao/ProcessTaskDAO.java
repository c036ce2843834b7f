/*
 * Stores, finds, deletes, lists and updates ProcessTask rows through one shared instance, with a
 * new ProcessDAOManager session for each call that is closed in finally. updateField reads a row
 * and writes it back within one session, so a change to one field keeps the stored values of the
 * others.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.ProcessTask;

import java.util.List;

/**
 * Stores and finds tasks in the platform's database, one session per call.
 */
public class ProcessTaskDAO {
    private static final ProcessTaskDAO INSTANCE = new ProcessTaskDAO();

    private ProcessTaskDAO() {
    }

    public static ProcessTaskDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(ProcessTask obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskSession();
        try {
            return session.save(obj);
        } finally {
            session.closeSession();
        }
    }

    public ProcessTask findByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskSession();
        try {
            return (ProcessTask) session.findByID(ProcessTask.class, id);
        } finally {
            session.closeSession();
        }
    }

    public boolean deleteByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskSession();
        try {
            return session.deleteByID(ProcessTask.class, id);
        } finally {
            session.closeSession();
        }
    }

    public List<ProcessTask> listByFieldValue(String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskSession();
        try {
            return session.listByFieldValue(ProcessTask.class, fieldName, value);
        } finally {
            session.closeSession();
        }
    }

    /**
     * The field names, values and operator codes go to the session unchanged, together with the
     * sort field and direction.
     */
    public List<ProcessTask> listByFieldsAndSort(String[] fieldNames, Object[] values, int[] operatorCodes, String sortField, boolean asc) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskSession();
        try {
            return session.listByFieldsAndSort(ProcessTask.class, fieldNames, values, operatorCodes, sortField, asc);
        } finally {
            session.closeSession();
        }
    }

    /**
     * The name "issueOver" must match a field mapped in ProcessTask.TABLE_MAPPER, and the boolean
     * is passed boxed as the new value.
     */
    public boolean updateIssueOver(long id, boolean value) throws Exception {
        return updateField(id, "issueOver", value);
    }

    /** Sets one field of the stored row. */
    private boolean updateField(long id, String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskSession();
        try {
            // Reading in the same session as the update means the object written back is the
            // stored one, and an unknown id returns false without any write.
            ProcessTask obj = (ProcessTask) session.findByID(ProcessTask.class, id);
            if (obj == null) {
                return false;
            }
            // The field is set through its column mapper by name, without a setter, so any mapped
            // field can be updated this way as long as the value fits that field.
            ProcessTask.TABLE_MAPPER.getFieldColumnMapper(fieldName).setValue(obj, value);
            return session.update(obj);
        } finally {
            // This runs on every path, the early false return included.
            session.closeSession();
        }
    }
}
