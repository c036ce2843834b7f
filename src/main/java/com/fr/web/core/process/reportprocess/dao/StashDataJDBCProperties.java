package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.dao.JDBCDAOProperties;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.web.core.db.PlatformDB;
import com.fr.web.core.process.reportprocess.StashData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Where stashed data is kept, a task's (StashData) and a write page's (WriteStashData): the
 * platform's database.
 */
public class StashDataJDBCProperties implements JDBCDAOProperties {

    /**
     * Both stash tables are kept here, so StashDataDAO and WriteStashDataDAO both open the stash
     * data session.
     */
    public ObjectTableMapper[] getAllObjectTableMappers() {
        return new ObjectTableMapper[]{StashData.TABLE_MAPPER, WriteStashData.TABLE_MAPPER};
    }

    /**
     * Uses the platform database, the same as the other process tables.
     */
    public Connection createConnection() throws SQLException {
        return PlatformDB.getDB().createConnection();
    }
}
