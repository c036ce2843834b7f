/*
 * Holds one record of a report process operation (operator, process, task, message and a
 * timestamp) and binds it to the FR_PROCESS_LOG table through TABLE_MAPPER. The same string
 * constants serve as mapper field names and as the JSON keys that createJSONObject writes, so a
 * record read from the table and its JSON form use matching names.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.sql.Types;
import java.util.Date;

/**
 * 报表流程操作记录
 *
 */
public class ProcessLog {

    /**
     * Each constant is both a mapped field name and a JSON key, so changing one value changes the
     * column binding and the JSON output together.
     */
    public static String OPERATOR_NAME = "operatorName";
    public static String PROCESS_NAME = "processName";
    public static String TASK_NAME = "taskName";
    public static String DATE_TIME = "dateTime";
    public static String MESSAGE = "message";

    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;
    private String operatorName;  //操作者,用户名
    private String processName;  // 流程名称
    private String taskName;  //任务名
    /**
     * Set to the moment of construction; the four-argument constructor sets it again, so both
     * constructors stamp the creation time.
     */
    private Date dateTime = new java.util.Date();
    private String message;

    /**
     * id is the BIGINT primary key; the three name fields are VARCHAR(1024) with the last flag
     * true, while dateTime (TIMESTAMP) and message (VARCHAR(1024)) have it false.
     */
    public final static ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(
            ProcessLog.class,
            new Table("FR_PROCESS_LOG"),
            new FieldColumnMapper[]{
                    new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper(OPERATOR_NAME, Types.VARCHAR, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper(PROCESS_NAME, Types.VARCHAR, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper(TASK_NAME, Types.VARCHAR, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper(DATE_TIME, Types.TIMESTAMP, new ColumnSize(10), false),
                    new CommonFieldColumnMapper(MESSAGE, Types.VARCHAR, new ColumnSize(1024), false),
            },
            (String[][]) null
    );

    public ProcessLog() {
    }

    public ProcessLog(String message) {
        // Operator, process and task stay null; only the message and the current time are filled.
        this(null, null, null, message);
    }

    public ProcessLog(String operatorName, String processName, String taskName, String message) {
        this.operatorName = operatorName;
        this.processName = processName;
        this.taskName = taskName;
        this.dateTime = new java.util.Date();
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject createJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        // put returns the same JSONObject, which allows the chain; dateTime goes in as a Date
        // object, not as preformatted text.
        jo.put("id", id)
                .put(OPERATOR_NAME, operatorName)
                .put(PROCESS_NAME, processName)
                .put(TASK_NAME, taskName)
                .put(DATE_TIME, dateTime)
                .put(MESSAGE, message);
        return jo;
    }
}
