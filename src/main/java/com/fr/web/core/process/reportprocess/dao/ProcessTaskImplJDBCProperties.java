/*
 * Returns the three table mappers that share this database configuration, task instances with
 * alert and remind toasts, and opens each connection through the platform's database.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.JDBCDAOProperties;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.db.PlatformDB;
import com.fr.web.core.process.reportprocess.AlertToast;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.RemindToast;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where ProcessTaskImpl rows and their alert and remind toasts are kept: the platform's database.
 */
public class ProcessTaskImplJDBCProperties implements JDBCDAOProperties {

    public ObjectTableMapper[] getAllObjectTableMappers() {
        // A fresh array is built on each call, so a caller changing it does not affect other
        // callers.
        return new ObjectTableMapper[]{ProcessTaskImpl.TABLE_MAPPER, AlertToast.TABLE_MAPPER, RemindToast.TABLE_MAPPER};
    }

    public Connection createConnection() throws SQLException {
        return PlatformDB.getDB().createConnection();
    }
}
