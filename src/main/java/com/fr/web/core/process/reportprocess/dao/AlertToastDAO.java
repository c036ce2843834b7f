package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.AlertToast;

/**
 * Stores and finds alert toasts (beside the task instances) in the platform's database, one session per call.
 */
public class AlertToastDAO extends ToastDAO<AlertToast> {
    private static final AlertToastDAO INSTANCE = new AlertToastDAO();

    /**
     * Private, so getInstance is the only way in. Like every ToastDAO, it uses the task instance
     * session.
     */
    private AlertToastDAO() {
        super(AlertToast.class);
    }

    public static AlertToastDAO getInstance() {
        return INSTANCE;
    }
}
