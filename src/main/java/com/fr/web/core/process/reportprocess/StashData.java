/*
 * Holds one stashed draft and maps it to a row through TABLE_MAPPER, which binds each field to a
 * column of the same name. The public name constants are shared by the mapper and by callers that
 * query by field, so a field and its constant must be renamed together.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;

import java.sql.Types;

/**
 * A user's stashed (not yet submitted) data of one report of a task instance, stored in
 * FR_PROCESS_STASH_DATA.
 */
public class StashData {
    public static final String USER_ID = "userId";
    public static final String TASK_ID = "taskId";
    public static final String REPORT_PATH = "reportPath";

    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(StashData.class, new Table("FR_PROCESS_STASH_DATA"),
            new FieldColumnMapper[]{
                    new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper(USER_ID, Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper(TASK_ID, Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper(REPORT_PATH, Types.VARCHAR, new ColumnSize(255)),
                    new CommonFieldColumnMapper("data", Types.LONGVARCHAR, new ColumnSize(10 * 1024))
            });

    /**
     * id starts at -1 and is the primary-key column in TABLE_MAPPER.
     */
    private long id = -1;
    private long userId;
    private long taskId;
    private String reportPath;
    private String data;

    /**
     * Private, so code outside the class can only build a stash through the four-argument
     * constructor.
     */
    private StashData() {
    }

    public StashData(long userId, long taskId, String reportPath, String data) {
        this.userId = userId;
        this.taskId = taskId;
        this.reportPath = reportPath;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * Replaces only the content and keeps the row's id, user, task and report path.
     */
    public void setData(String data) {
        this.data = data;
    }
}
