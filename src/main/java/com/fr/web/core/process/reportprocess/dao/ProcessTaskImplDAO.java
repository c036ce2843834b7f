/*
 * Gives the rest of the program one shared object through which ProcessTaskImpl rows are inserted,
 * updated, deleted and queried. Each public method opens its own session from ProcessDAOManager,
 * makes its calls on it and closes the session in a finally block, so no session or state is
 * carried from one call to the next and calls need no set order. A session is released even when
 * the call throws. The four single-field update methods all go through updateField, which reads
 * the stored row and writes it back within one session.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;

import java.util.List;

/**
 * Stores and finds task instances in the platform's database, one session per call.
 */
public class ProcessTaskImplDAO {
    /**
     * Created eagerly when the class loads; the private constructor below keeps it the only
     * instance.
     */
    private static final ProcessTaskImplDAO INSTANCE = new ProcessTaskImplDAO();

    private ProcessTaskImplDAO() {
    }

    public static ProcessTaskImplDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(ProcessTaskImpl obj) throws Exception {
        // The session is closed in finally, so it is released whether save returns an id or
        // throws; every method below follows the same pattern.
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.save(obj);
        } finally {
            session.closeSession();
        }
    }

    public void saveOrUpdate(ProcessTaskImpl obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            session.saveOrUpdate(obj);
        } finally {
            session.closeSession();
        }
    }

    public boolean update(ProcessTaskImpl obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.update(obj);
        } finally {
            session.closeSession();
        }
    }

    public boolean delete(ProcessTaskImpl obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.delete(obj);
        } finally {
            session.closeSession();
        }
    }

    public ProcessTaskImpl findByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            // The cast relies on the session returning a ProcessTaskImpl for this class; the
            // result can be null when no row has the id, which updateField checks for.
            return (ProcessTaskImpl) session.findByID(ProcessTaskImpl.class, id);
        } finally {
            session.closeSession();
        }
    }

    public boolean deleteByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.deleteByID(ProcessTaskImpl.class, id);
        } finally {
            session.closeSession();
        }
    }

    public List<ProcessTaskImpl> findAll() throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.findAll(ProcessTaskImpl.class);
        } finally {
            session.closeSession();
        }
    }

    public List<ProcessTaskImpl> listByFieldValue(String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.listByFieldValue(ProcessTaskImpl.class, fieldName, value);
        } finally {
            session.closeSession();
        }
    }

    /** The rows whose field compares to the value by the operator code (0 =, 1 <>, 2 >, 3 >=, 4 <, 5 <=). */
    public List<ProcessTaskImpl> listByFieldValue(String fieldName, Object value, int operatorCode) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.listByFieldValue(ProcessTaskImpl.class, fieldName, value, operatorCode);
        } finally {
            session.closeSession();
        }
    }

    public List<ProcessTaskImpl> listByFieldsAndSort(String[] fieldNames, Object[] values, int[] operatorCodes, String sortField, boolean asc) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            // The three condition arrays, the sort field and the direction go to the session
            // unchanged; this class does no checking of its own.
            return session.listByFieldsAndSort(ProcessTaskImpl.class, fieldNames, values, operatorCodes, sortField, asc);
        } finally {
            session.closeSession();
        }
    }

    public List<ProcessTaskImpl> listAndSort(String sortField, boolean asc) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            return session.listAndSort(ProcessTaskImpl.class, sortField, asc);
        } finally {
            session.closeSession();
        }
    }

    public boolean updateNote(long id, String value) throws Exception {
        // The four wrappers differ only in the field name handed to updateField and the type of
        // value, which is boxed to Object (an int state becomes an Integer, a boolean a Boolean).
        return updateField(id, "note", value);
    }

    public boolean updateSonTask(long id, String value) throws Exception {
        return updateField(id, "sonTaskId", value);
    }

    public boolean updateState(long id, int value) throws Exception {
        return updateField(id, "state", value);
    }

    public boolean updateAlerted(long id, boolean value) throws Exception {
        return updateField(id, "alerted", value);
    }

    /** Sets one field of the stored row. */
    private boolean updateField(long id, String fieldName, Object value) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createProcessTaskImplSession();
        try {
            // Reading the row first means update writes the whole stored row back with only the
            // named field changed; the find and the update share one session.
            ProcessTaskImpl obj = (ProcessTaskImpl) session.findByID(ProcessTaskImpl.class, id);
            if (obj == null) {
                // No row has the id: nothing is written, and the caller gets false rather than an
                // exception.
                return false;
            }
            // The table mapper's column mapper for the field sets the value on the loaded object;
            // for example updateState(7, 2) loads row 7, sets its state to 2 and hands it to
            // update.
            ProcessTaskImpl.TABLE_MAPPER.getFieldColumnMapper(fieldName).setValue(obj, value);
            return session.update(obj);
        } finally {
            session.closeSession();
        }
    }
}
