package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.RemindToast;

/**
 * Stores and finds remind toasts (beside the task instances) in the platform's database, one session per call.
 */
public class RemindToastDAO extends ToastDAO<RemindToast> {
    /**
     * One shared instance. Like every ToastDAO, it uses the task instance session.
     */
    private static final RemindToastDAO INSTANCE = new RemindToastDAO();

    private RemindToastDAO() {
        super(RemindToast.class);
    }

    public static RemindToastDAO getInstance() {
        return INSTANCE;
    }
}
