/*
 * Models one node of a report process, stored in FR_REPORT_PROCESS_NODE through TABLE_MAPPER and
 * linked to its process by processId. reportControl is JSON array text whose entries each hold an
 * "operator" string; the lookup methods reparse it on every call and turn each entry into a
 * ProcessOperator or ReportControl to derive display names, user ids, operator JSON or parameters.
 * parseJSON fills the editable fields from client JSON, and createJSONObject sends them back with
 * operator names added. The lookup methods catch failures and return empty or partial results,
 * while createJSONObject lets JSONException reach the caller.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;

import java.sql.Types;

/**
 * 报表流程节点
 *
 */
public class ProcessNode {

    public static final String PROCESS_ID = "processId";
    public static final String AUTHORITY = "authority";
    public static final String REPORT_CONTROL = "reportControl";
    public static final String NEED_ALL_COMPLETE = "needAllComplete";
    public static final String ALERT_CONTROL = "alertControl";
    public static final String NEED_OFFLINE_REPORT = "needOfflineReport";

    /**
     * Both ids start at -1 and parseJSON never touches them, so a node built from JSON keeps -1
     * until the setters run.
     */
    private long id = -1;
    private long processId = -1;
    private String name;
    private String describe;
    private String authority;
    private String reportControl;  // JSON 数组, 每项含 operator
    private boolean needAllComplete;
    private String alertControl;
    private boolean needOfflineReport;

    /**
     * name, authority (VARCHAR(255)) and reportControl have the last flag false; describe,
     * alertControl and both booleans have it true. reportControl is limited to 1024 characters,
     * which bounds the JSON array text it can hold.
     */
    public final static ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(
            ProcessNode.class,
            new Table("FR_REPORT_PROCESS_NODE"),
            new FieldColumnMapper[]{
                    new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper(PROCESS_ID, Types.BIGINT, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(1024), false),
                    new CommonFieldColumnMapper("describe", Types.VARCHAR, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper(AUTHORITY, Types.VARCHAR, new ColumnSize(255), false),
                    new CommonFieldColumnMapper(REPORT_CONTROL, Types.VARCHAR, new ColumnSize(1024), false),
                    new CommonFieldColumnMapper(NEED_ALL_COMPLETE, Types.BOOLEAN, new ColumnSize(1), true),
                    new CommonFieldColumnMapper(ALERT_CONTROL, Types.VARCHAR, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper(NEED_OFFLINE_REPORT, Types.BOOLEAN, new ColumnSize(1), true),
            },
            (String[][]) null
    );

    public ProcessNode() {

    }

    /**
     * All the work is done by parseJSON, so keys missing from jo leave fields at their defaults:
     * null for strings, false for booleans, -1 for ids.
     */
    public ProcessNode(JSONObject jo) {
        parseJSON(jo);
    }

    public Object clone() throws CloneNotSupportedException{
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getReportControl() {
        return reportControl;
    }

    public void setReportControl(String reportControl) {
        this.reportControl = reportControl;
    }

    public boolean isNeedAllComplete() {
        return needAllComplete;
    }

    public void setNeedAllComplete(boolean needAllComplete) {
        this.needAllComplete = needAllComplete;
    }

    public String getAlertControl() {
        return alertControl;
    }

    public void setAlertControl(String alertControl) {
        this.alertControl = alertControl;
    }

    public boolean isNeedOfflineReport() {
        return needOfflineReport;
    }

    public void setNeedOfflineReport(boolean needOfflineReport) {
        this.needOfflineReport = needOfflineReport;
    }

    public JSONObject createJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        // reportControl is written as the enriched array from detailedReportControl rather than
        // the stored text; if that text does not parse as a JSON array, the JSONException
        // propagates out of this method.
        jo.put("id", id).put("name", name)
                .put("describe", describe)
                .put(AUTHORITY, authority)
                .put(REPORT_CONTROL, detailedReportControl())
                .put(ALERT_CONTROL, alertControl)
                .put(NEED_ALL_COMPLETE, needAllComplete)
                .put(NEED_OFFLINE_REPORT, needOfflineReport);
        return jo;
    }

    /**
     * 建立节点实体
     *
     * @param jsonObject 节点json
     */
    public void parseJSON(JSONObject jsonObject) {
        // Each field is overwritten only when its key is present, so calling this on an existing
        // node applies a partial update and leaves the other fields unchanged.
        if (jsonObject.has("name")) {
            name = jsonObject.optString("name");
        }
        if (jsonObject.has("describe")) {
            describe = jsonObject.optString("describe");
        }
        if (jsonObject.has(AUTHORITY)) {
            authority = jsonObject.optString(AUTHORITY);
        }
        if (jsonObject.has(REPORT_CONTROL)) {
            reportControl = jsonObject.optString(REPORT_CONTROL);
        }
        if (jsonObject.has(ALERT_CONTROL)) {
            alertControl = jsonObject.optString(ALERT_CONTROL);
        }
        if (jsonObject.has(NEED_ALL_COMPLETE)) {
            needAllComplete = jsonObject.optBoolean(NEED_ALL_COMPLETE);
        }
        if (jsonObject.has(NEED_OFFLINE_REPORT)) {
            needOfflineReport = jsonObject.optBoolean(NEED_OFFLINE_REPORT);
        }
    }

    private JSONArray detailedReportControl() throws JSONException {
        // A fresh array is parsed on each call, so adding operatorName here never changes the
        // stored reportControl string. For example, [{"operator":"x"}] comes back as
        // [{"operator":"x","operatorName":...}], with the name taken from
        // ProcessOperator.toNameString.
        JSONArray sourceJA = new JSONArray(reportControl);
        for (int i = 0; i < sourceJA.length(); i++) {
            JSONObject sourceJoB = sourceJA.getJSONObject(i);
            // An entry without "operator" gives an empty string, and that empty string is still
            // passed to ProcessOperator.
            String operator = sourceJoB.optString("operator");

            String operatorName = new ProcessOperator(operator).toNameString();

            sourceJoB.put("operatorName", operatorName);
        }
        return sourceJA;
    }

    /**
     * @return 获得操作的全部用户ID
     */
    public long[] getAllRelatedUsers() {
        // Ids from each entry are appended in order and are not deduplicated: entries yielding
        // {1,2} and {2,3} give {1,2,2,3}.
        long[] allUser = new long[0];
        String following = reportControl;
        try {
            JSONArray followingA = new JSONArray(following);
            for (int i = 0; i < followingA.length(); i++) {
                JSONObject followingJO = followingA.getJSONObject(i);
                ProcessOperator followOp = new ProcessOperator(followingJO.optString("operator"));
                allUser = ArrayUtils.addAll(allUser, followOp.getAllUserId());
            }
        } catch (Exception exp) {
            // A failure on any entry ends the loop, but the ids gathered before it are still
            // returned; only the exception message is logged.
            FRContext.getLogger().error(exp.getMessage());
        }
        return allUser;
    }

    /**
     * @return 获得操作的全部用户ID
     */
    public long[] getAllRelatedUsers(String sid) {
        // Works the same way as the no-argument version, except that sid is passed to every
        // ProcessOperator it builds.
        long[] allUser = new long[0];
        String following = reportControl;
        try {
            JSONArray followingA = new JSONArray(following);
            for (int i = 0; i < followingA.length(); i++) {
                JSONObject followingJO = followingA.getJSONObject(i);
                ProcessOperator followOp = new ProcessOperator(followingJO.optString("operator"), sid);
                allUser = ArrayUtils.addAll(allUser, followOp.getAllUserId());
            }
        } catch (Exception exp) {
            FRContext.getLogger().error(exp.getMessage());
        }
        return allUser;
    }

    /**
     * @return 获得全部流程操作者
     */
    public ProcessOperator[] getAllProcessOperator() {
        String following = reportControl;
        try {
            JSONArray followingA = new JSONArray(following);
            // The array is sized to the entry count, so operators line up index by index with the
            // reportControl entries.
            ProcessOperator[] allProcessOperator = new ProcessOperator[followingA.length()];
            for (int i = 0; i < followingA.length(); i++) {
                JSONObject followingJO = followingA.getJSONObject(i);
                allProcessOperator[i] = new ProcessOperator(followingJO.optString("operator"));
            }
            return allProcessOperator;
        } catch (Exception exp) {
            FRContext.getLogger().error(exp.getMessage());
        }
        // Reached only after an exception; any operators built before the failure are discarded.
        return new ProcessOperator[0];
    }

    /**
     * @return 获得所有操作者的json
     */
    public JSONArray getAllOperator() {
        JSONArray result = new JSONArray();
        try {
            JSONArray followingA = new JSONArray(reportControl);
            for (int i = 0; i < followingA.length(); i++) {
                JSONObject followingJO = followingA.getJSONObject(i);
                // Each entry is wrapped in a ReportControl, and every id of its operator becomes a
                // separate element, so an entry with ids ["a","b"] adds two objects. Repeated ids
                // across entries are not merged.
                ReportControl reportControlIns = new ReportControl(followingJO);
                String[] allID = reportControlIns.getOperator().getIds();
                for (int j = 0; j < allID.length; j++) {
                    JSONObject operatorJO =  ProcessOperator.getOperatorJSON(allID[j]);
                    result.put(operatorJO);
                }
            }
        } catch (Exception exp) {
            // Objects already added to result before the failure are kept and returned.
            FRContext.getLogger().error(exp.getMessage());
        }
        return result;
    }


    /**
     * @return 获得操作参数
     */
    public Parameter[] getParameters(int index) {
        // index selects one reportControl entry, which is read back as text and used to build a
        // ReportControl. Any failure, including an index out of range or unparseable text, returns
        // this empty array without logging.
        Parameter[] parameters = new Parameter[0];
        try {
            JSONArray origin = new JSONArray(reportControl);
            String control = origin.getString(index);
            ReportControl controlIns = new ReportControl(control);
            parameters = controlIns.getParameters().toArray();
        } catch (Exception exp) {

        }
        return parameters;
    }

}
