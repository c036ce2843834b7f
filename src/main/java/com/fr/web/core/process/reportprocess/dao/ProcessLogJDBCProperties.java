/*
 * Ties the ProcessLog table mapper to the platform database and gets each connection from
 * PlatformDB, which reads the URL setting anew every time.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.JDBCDAOProperties;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.db.PlatformDB;
import com.fr.web.core.process.reportprocess.ProcessLog;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where ProcessLog rows are kept: the platform's database.
 */
public class ProcessLogJDBCProperties implements JDBCDAOProperties {

    public ObjectTableMapper[] getAllObjectTableMappers() {
        return new ObjectTableMapper[]{ProcessLog.TABLE_MAPPER};
    }

    /**
     * Each call opens a new connection, which the caller owns.
     */
    public Connection createConnection() throws SQLException {
        return PlatformDB.getDB().createConnection();
    }
}
