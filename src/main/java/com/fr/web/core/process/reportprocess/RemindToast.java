package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.web.core.process.SystemToast;

import java.sql.Types;

/**
 * A remind message to an undertaker of a task instance, stored in FR_PROCESS_REMIND.
 */
public class RemindToast extends SystemToast {
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(RemindToast.class, new Table("FR_PROCESS_REMIND"),
            new FieldColumnMapper[]{
                    new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper("taskImplId", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper("taskId", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper("userId", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper("userName", Types.VARCHAR, new ColumnSize(255)),
                    new CommonFieldColumnMapper("message", Types.VARCHAR, new ColumnSize(1024)),
                    new CommonFieldColumnMapper("reportPath", Types.VARCHAR, new ColumnSize(255))
            });

    private RemindToast() {
    }

    public RemindToast(long taskImplId, long taskId, long userId, String userName, String message, String reportPath) {
        super(taskImplId, taskId, userId, userName, message, reportPath);
    }
}
