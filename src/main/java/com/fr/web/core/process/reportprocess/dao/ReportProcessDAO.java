/*
 * Holds a single shared object for saving, loading, deleting and querying ReportProcess rows.
 * Every method opens a session from ProcessDAOManager's report-process factory, makes one call and
 * closes the session in finally, so calls share no state and need no set order.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.process.reportprocess.ReportProcess;

import java.util.List;

/**
 * Stores and finds report processes in the platform's database, one session per call.
 */
public class ReportProcessDAO {
    /**
     * Eager singleton; the private constructor blocks other instances.
     */
    private static final ReportProcessDAO INSTANCE = new ReportProcessDAO();

    private ReportProcessDAO() {
    }

    public static ReportProcessDAO getInstance() {
        return INSTANCE;
    }

    /** Inserts the row and gives its new id. */
    public long save(ReportProcess obj) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createReportProcessSession();
        try {
            return session.save(obj);
        } finally {
            session.closeSession();
        }
    }

    public ReportProcess findByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createReportProcessSession();
        try {
            // The cast relies on the session returning a ReportProcess for this class.
            return (ReportProcess) session.findByID(ReportProcess.class, id);
        } finally {
            session.closeSession();
        }
    }

    public boolean deleteByID(long id) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createReportProcessSession();
        try {
            return session.deleteByID(ReportProcess.class, id);
        } finally {
            session.closeSession();
        }
    }

    public List<ReportProcess> listByFieldsAndSort(String[] fieldNames, Object[] values, int[] operatorCodes, String sortField, boolean asc) throws Exception {
        DataAccessObjectSession session = ProcessDAOManager.createReportProcessSession();
        try {
            // The condition arrays, the sort field and the direction go to the session unchanged;
            // this class does no checking of its own.
            return session.listByFieldsAndSort(ReportProcess.class, fieldNames, values, operatorCodes, sortField, asc);
        } finally {
            session.closeSession();
        }
    }
}
