/*
 * Tracks one workflow task's progress through the nodes of a report process and persists it
 * through TABLE_MAPPER and ProcessTaskImplDAO. Its state lives in JSON strings: completeState maps
 * each report key to operator names flagged 0 or 1, nodeRoute lists {nodeIdx: operator} steps,
 * note collects submission logs and sonTaskId lists distributed child tasks. taskReport and
 * taskPass validate the user with checkValidBeforeMove. They then call taskForward, which marks
 * that user's operators complete and, when the node allows, reaches checkLastAndToNext. That step
 * either closes the task at the last node or hands it to the next node's impls through
 * taskToIssue, while taskBack resets flags or moves earlier impls back. fireNodeChange runs on
 * moves made by taskBack and taskToIssue to extend the route, possibly rewrite taskId, drop stash
 * data and restart the alert timer, and the workflow and task objects are loaded lazily through
 * initReportProcess and initProcessTask.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.ConfigManager;
import com.fr.base.EmailManager;
import com.fr.base.FRContext;
import com.fr.base.ResultFormula;
import com.fr.base.Style;
import com.fr.base.Utils;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.general.FArray;
import com.fr.general.FRLogger;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.core.layer.PageContext;
import com.fr.report.report.WriteECReport;
import com.fr.report.utils.ReportDelimiter;
import com.fr.report.worksheet.CalculatableResWorkSheet;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.web.Browser;
import com.fr.web.core.holder.RequestHolder;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.SystemToast;
import com.fr.web.core.process.reportprocess.dao.AlertToastDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.RemindToastDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;
import com.fr.web.core.process.reportprocess.dao.StashDataDAO;
import com.fr.web.core.utils.ExportUtils;
import com.fr.write.core.cal.BCE_WRITE;
import com.fr.write.io.exporter.WriteHTMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Instances come from the five-argument constructor, which starts a task at node 0, or from the
 * no-argument constructor, where task and process stay null until the lazy loaders fetch them by
 * the stored taskId and processId. Many methods change fields only in memory; the ones that write
 * back call ProcessTaskImplDAO themselves, for example taskForward, taskClose, addNote and
 * taskDistribute.
 */
public class ProcessTaskImpl {
    /**
     * Field and JSON key names; createDetailedJSONObject writes CURRENT_NODE_IDX, NODE_ROUTE and
     * NOTE, and getCutpageAndPutInParameters writes CUTPAGE.
     */
    public static final String TASK_ID = "taskId";
    public static final String FR_TASK_ID = "frTaskId";
    public static final String PROCESS_ID = "processId";
    public static final String CURRENT_NODE_IDX = "currentNodeIdx";
    public static final String OPERATOR_JSON = "operatorJSON";
    public static final String REPORT_OFFSET = "reportOffset";
    public static final String OPERATOR_OFFSET = "operatorOffset";
    public static final String OPERATOR_OFFSET_NAME = "operatorOffsetName";
    public static final String NEED_ALL_COMPLETE = "needAllComplete";
    public static final String COMPLETE_STATE = "completeState";
    public static final String STATE = "state";
    public static final String STATE_NAME = "stateName";
    public static final String SENDER_ID = "senderId";
    public static final String SENDER = "sender";
    public static final String SEND_TIME = "sendTime";
    public static final String CREATE_TIME = "createTime";
    public static final String NOTE = "note";
    public static final String NODE_ROUTE = "nodeRoute";
    public static final String CUTPAGE = "cutpage";
    public static final String SON_TASK_IDS = "sonTaskId";
    public static final String PARENT_ID = "parentId";

    /**
     * Set by the constructor from the task's deadline count and unit, counted from construction
     * time; null when the count is -1. startOverTimeSchedule uses it to mark the task overdue.
     */
    private Date deadLine;
    public static final String DEADLINE = "deadLine";

    public static final String ALERTED = "alerted";

    //存放在sonTaskId中的标签
    public static final String SON_TAG_NODE_IDX = "nodeIdx";
    /**
     * Keys of each object in the sonTaskId array: taskDistribute writes node index, distributing
     * user and child task id, and sonTaskComplete and getAllSonTask read them back.
     */
    public static final String SON_TAG_USER_ID = "userId";
    public static final String SON_TAG_ID = "taskId";

    public boolean isNeedAllComplete() {
        return needAllComplete;
    }

    //参数的代替符
    public static final String OPERATOR_DELIMITER = ":";
    //是否创建者操作
    public static final int CURRENT_OPERATOR = 1;
    public static final int DATA_SOURCE = 3;
    //是否没有单独设置
    public static final int EMPTY_OPERATORJSON = 2;
    /**
     * Key of the operator string inside each report-control object of a node; createJSONObject and
     * lastNodeUseDataSource read it.
     */
    public static final String OPERATOR = "operator";

    /**
     * Values stored per operator name in completeState; checkAllComplete, isCompleted and
     * taskCompleted treat 0 as outstanding, and taskForward writes COMPLETE for the acting user's
     * operators.
     */
    public static int COMPLETE = 1;
    public static int NOT_COMPLETE = 0;

    /**
     * getSenderId returns -999 instead of looking the user up when sender equals this text.
     */
    public static final String ADMIN = "admin";
    /**
     * dealLastNodeNeedAllComplete stops all deletion as soon as any completion map's text contains
     * this underscore.
     */
    public static final String ROLE_DIFF = "_";

    /**
     * isDerectToNext lets a node with exactly this many operators advance without waiting for
     * every completion.
     */
    public static final int SINGLE_OPERATOR = 1;

    /**
     * 最小的工作流节点索引 此时为第一个节点
     */
    private final static int MIN_INDEX = 1;

    /**
     * Days added per unit when getDeadLineDate gets type "w".
     */
    private static final int WEEKDAY = 7;
    /**
     * 主键ID
     */
    private long id = -1;

    /**
     * 分发的id
     */
    private long frTaskId = -1;

    /**
     * 填报流程名称
     */
    private String name;

    /**
     * 填报流程的taskId
     */
    private long taskId = -1;

    /**
     * Owning task; null after the no-argument constructor until initProcessTask loads it by the
     * treated taskId. makeRemind reads it directly without loading.
     */
    private ProcessTask task;

    /**
     * 工作流ID
     */
    private long processId = -1;

    /**
     * 拆过之后的任务所属的工作流
     */
    private ReportProcess process;

    /**
     * 任务当前所在节点的索引
     */
    private int currentNodeIdx = -1;

    /**
     * 自定义的操作人员
     */
    private String operatorJSON = "{}";

    /**
     * Chooses the branch in nodeToNext: true goes through dataSourceTaskToNext, false through the
     * need-all or not-need-all paths. It has no column in TABLE_MAPPER and starts as true unless
     * setUseDataSource changes it.
     */
    private boolean dataSource = true;//默认数据源

    /**
     * 完成状态的
     */
    private String completeState = "{}";

    /**
     * 是否需要所有所有指定操作人员完成才流转填报任务
     */
    private boolean needAllComplete = true;

    /**
     * 拆分的填报内容所在的填报索引 为-1时表示填报整个填报模板，否则为保存的填报索引
     */
    private int reportOffset = -1;

    /**
     * 操作者ID
     */
    private long operatorOffset = -1;

    /**
     * Name matched together with operatorOffset in isAllComplete, and turned back into a user id
     * in backTaskToNext to find the next impl that user undertakes.
     */
    private String operatorOffsetName = "";

    /**
     * 状态 对应<code>TaskState</code>索引值
     */
    private int state = -1;

    /**
     * Updated by updateSendInfo and stored, but getSenderId derives the id from sender instead of
     * reading this field.
     */
    private long senderId = -1;

    /**
     * 发起人用户名
     */
    private String sender = "";
    /**
     * 发起任务时间
     */
    private Date sendTime = new Date();

    /**
     * 创建填报任务时间
     */
    private Date createTime = new Date();

    /**
     * 备注信息 内容为json段
     * 结构为[{note:具体备注说明},{note:具体备注说明}]
     */
    private String note;
    /**
     * 父任务的id -1 表示不是分解表
     */
    private long parentId = -1;
    /**
     * 子任务的ID列表
     * 存放的json字符串[{'nodeidx': ,'userid': ,’taskid;:}]
     */
    private String sonTaskId;

    /**
     * Started by startAlertSchedule, which cancels any earlier one before creating a new timer;
     * fireTaskClose cancels it.
     */
    private Timer alertTimer = null;

    /**
     * Started by startOverTimeSchedule and cancelled by fireTaskClose.
     */
    private Timer overTimer = null;

    /**
     * 节点路线 例如[{'0':"创建者"},{'2':"自定义操作人员"},{2，自定义操作人员}]
     */
    private String nodeRoute;
    /**
     * 任务是否已经收到提醒了
     */
    private boolean alerted = false;
    /**
     * Maps fields to columns of FR_PROCESS_TASK_IMPL with id as primary key. Fields not listed
     * here, namely name, task, process, dataSource and the two timers, have no column: name, task
     * and process are reloaded lazily, and dataSource keeps its default.
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ProcessTaskImpl.class, new Table("FR_PROCESS_TASK_IMPL"),
            new FieldColumnMapper[]{new PrimaryKeyFCMapper("id", -5, new ColumnSize(8)),
                    new CommonFieldColumnMapper("taskId", -5, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("processId", -5, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("operatorJSON", 12, new ColumnSize(1024), false),
                    new CommonFieldColumnMapper("reportOffset", -6, new ColumnSize(1), false),
                    new CommonFieldColumnMapper("operatorOffset", -5, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("needAllComplete", 16, new ColumnSize(1), false),
                    new CommonFieldColumnMapper("currentNodeIdx", -6, new ColumnSize(1), false),
                    new CommonFieldColumnMapper("createTime", 93, new ColumnSize(10), false),
                    new CommonFieldColumnMapper("note", 12, new ColumnSize(10240), true),
                    new CommonFieldColumnMapper("state", -6, new ColumnSize(1), false),
                    new CommonFieldColumnMapper("sonTaskId", 12, new ColumnSize(255), true),
                    new CommonFieldColumnMapper("sendTime", 93, new ColumnSize(10), false),
                    new CommonFieldColumnMapper("senderId", -5, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("completeState", 12, new ColumnSize(1024), false),
                    new CommonFieldColumnMapper("parentId", -5, new ColumnSize(8), true),
                    new CommonFieldColumnMapper("nodeRoute", 12, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper("alerted", 16, new ColumnSize(1), false),
                    new CommonFieldColumnMapper("deadLine", 93, new ColumnSize(10), true),
                    new CommonFieldColumnMapper("sender", 12, new ColumnSize(1024), false),
                    new CommonFieldColumnMapper("operatorOffsetName", 12, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper("frTaskId", -5, new ColumnSize(8), false),

            }, 0);

    /**
     * Leaves every id at -1, operatorJSON and completeState at "{}", and task and process null;
     * the lazy loaders fill task and process when a method needs them.
     */
    public ProcessTaskImpl() {
    }


    /**
     * 构造函数
     *
     * @param task
     * @param operatorJSON
     * @param reportOffset
     * @param operatorOffset
     * @param needAllComplete
     */
    public ProcessTaskImpl(ProcessTask task, String operatorJSON, int reportOffset, int operatorOffset, boolean needAllComplete) {
        // Builds a task at its first node from the owning task. Order matters: currentNodeIdx must
        // be 0 before getDefaultState reads the node at that index, and getDefaultState loads
        // process through initReportProcess, so the explicit findByID at the end loads it again; a
        // failure there is only logged.
        this.task = task;
        this.taskId = task.getId();
        this.processId = task.getProcessId();
        this.parentId = task.getParentId();

        currentNodeIdx = 0;

        // The starting route is "[0]", a bare number rather than an {index: operator} object;
        // fireNodeChange appends a new step after a last element that is not an object.
        this.nodeRoute = initNodeRoute();

        this.operatorJSON = operatorJSON;
        this.reportOffset = reportOffset;
        this.operatorOffset = operatorOffset;
        // The operator offset is a user id; its name is looked up now and kept in
        // operatorOffsetName.
        this.operatorOffsetName = ProcessUtils.getUserNameById(operatorOffset);
        this.needAllComplete = needAllComplete;

        this.state = this.getDefaultState();
        this.senderId = task.getCreatorId();
        this.sender = ProcessUtils.getUserNameById(task.getCreatorId());
        // For example a deadline count of 3 with type "d" gives three days after construction; a
        // count of -1 gives no deadline.
        this.deadLine = getDeadLineDate(task.getDeadLineDate(), task.getDeadLineType());
        try {
            process = ReportProcessDAO.getInstance().findByID(task.getProcessId());
        } catch (Exception e) {
            FRContext.getLogger().error("error on init processTaskImpl");
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getFrTaskId() {
        return frTaskId;
    }

    public void setFrTaskId(long frTaskId) {
        this.frTaskId = frTaskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getProcessId() {
        return processId;
    }

    public ProcessTask getTask() {
        return task;
    }

    public void setTask(ProcessTask task) {
        this.task = task;
    }

    public int getCurrentNodeIdx() {
        return currentNodeIdx;
    }

    public void setCurrentNodeIdx(int currentNodeIdx) {
        this.currentNodeIdx = currentNodeIdx;
    }

    public int getReportOffset() {
        return reportOffset;
    }

    public void setOperatorOffset(long operatorOffset) {
        this.operatorOffset = operatorOffset;
    }

    public void setOperatorOffsetName(String operatorOffsetName) {
        this.operatorOffsetName = operatorOffsetName;
    }

    public long getOperatorOffset() {
        return operatorOffset;
    }

    public String getOperatorOffsetName() {
        return operatorOffsetName;
    }

    //获取此节点的备注信息
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNodeRoute(String nodeRoute) {
        this.nodeRoute = nodeRoute;
    }

    public long getParentId() {
        return parentId;
    }

    public void setOperateJSON(String operatorJSON) {
        this.operatorJSON = operatorJSON;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Loads the workflow on first use, then returns its node at that index.
     */
    public ProcessNode getNode(int nodeIdx) {
        initReportProcess();
        return process.getNode(nodeIdx);
    }

    /**
     * 获取当前节点
     *
     * @return ProcessNode
     */
    public ProcessNode getCurrentNode() {
        return getNode(this.currentNodeIdx);
    }

    public String getNodeRoute() {
        return this.nodeRoute;
    }

    /**
     * Position of the latest route step: a route with three entries gives 2. Any parse error gives
     * 0. deleteTaskImpl uses this to pick the record with the longest route.
     */
    public int getCurrentRouteIdx() {
        try {
            int result = new JSONArray(this.nodeRoute).length() - MIN_INDEX;
            return result;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Largest node index named by the route's objects, e.g. [{"0":"a"},{"3":"b"},{"1":"c"}] gives
     * 3. Any exception returns 0.
     */
    public int getMaxRoutePoint() {
        try {
            int routePoint = 0;
            JSONArray array = new JSONArray(this.nodeRoute);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                routePoint = Math.max(getNodeIdxFromNode(object), routePoint);
            }
            return routePoint;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Route objects carry a single key, the node index as text, so the last key read is that
     * index: {"2":"x"} gives 2.
     */
    private int getNodeIdxFromNode(JSONObject obj) {
        String nodeIdx = "";
        Iterator it = obj.keys();
        while (it.hasNext()) {
            nodeIdx = Utils.objectToString(it.next());
        }
        return Integer.parseInt(nodeIdx);
    }

    /**
     * Produces "[0]", an array holding only the number 0.
     */
    private String initNodeRoute() {
        JSONArray array = new JSONArray();
        array.put(0);
        return array.toString();
    }

    /**
     * 初始化完成状态json字符串
     *
     * @param completeJSON [{"nodePos":{"authName":"0/1"}}]
     */
    public void initCompleteState(String completeJSON) {
        this.completeState = completeJSON;
    }

    /**
     * 获取完成度json字符串
     *
     * @return [{"nodePos":{"authName":"0/1"}}]
     */
    public String getCompleteState() {
        return this.completeState;
    }

    public void setUseDataSource(boolean flag) {
        dataSource = flag;
    }

    public boolean isUseDataSource() {
        return dataSource;
    }


    /**
     * 重置完成度
     */
    public void resetCompleteState() {
        // Sets every operator flag in every report map back to NOT_COMPLETE and keeps the keys:
        // {"r1":{"a":1,"b":0}} becomes {"r1":{"a":0,"b":0}}. A null state returns at once, and a
        // parse failure leaves completeState as it was. Nothing is saved here.
        if (completeState == null) {
            return;
        }
        try {
            JSONObject reportCompJSON = new JSONObject(this.completeState);
            Iterator reportIter = reportCompJSON.keys();
            while (reportIter.hasNext()) {
                String reportName = Utils.objectToString(reportIter.next());

                JSONObject workFlowCompJson = reportCompJSON.getJSONObject(reportName);

                Iterator workFlowIter = workFlowCompJson.keys();
                while (workFlowIter.hasNext()) {
                    String authName = Utils.objectToString(workFlowIter.next());
                    workFlowCompJson.put(authName, NOT_COMPLETE);
                }
            }
            this.completeState = reportCompJSON.toString();
        } catch (Exception e) {

        }
    }

    /**
     * 检查该任务是否已经全部执行完成
     *
     * @return 如果存在没有执行完成的任务，则返回false，否则返回true
     */
    public boolean checkAllComplete() {
        // Walks the same two-level map as resetCompleteState and stops at the first 0 flag. An
        // empty object gives true and unparseable text gives false; for
        // {"r1":{"a":1},"r2":{"b":0}} the result is false.
        try {
            JSONObject reportCompJSON = new JSONObject(this.completeState);
            Iterator reportIter = reportCompJSON.keys();
            while (reportIter.hasNext()) {
                String reportName = Utils.objectToString(reportIter.next());

                JSONObject workFlowCompJson = reportCompJSON.getJSONObject(reportName);

                Iterator workFlowIter = workFlowCompJson.keys();
                while (workFlowIter.hasNext()) {
                    String authName = Utils.objectToString(workFlowIter.next());
                    //未完成标识
                    if (workFlowCompJson.getInt(authName) == NOT_COMPLETE) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 获取任务状态索引值
     * 对应TaskState 的索引值
     *
     * @return int
     */
    public int getState() {
        return this.state;
    }

    /**
     * 重新设置任务状态
     *
     * @param state
     */
    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        // Takes the name from the task once and caches it; name has no table column, so a loaded
        // instance reads it from the task on first call.
        if (name == null) {
            initProcessTask();
            this.name = task.getName();
        }
        return name;
    }

    public long getSenderId() {
        //如果是admin发送来的直接返回-999 否则重新去库里查询
        if (ComparatorUtils.equals(this.sender, ADMIN)) {
            return -999L;
        }
        return ProcessUtils.getUserIdFromStr(sender);
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * 获取发起人信息用户名Admin 或 ***
     *
     * @return string
     */
    public String getSender() {
        return sender;
    }

    /**
     * 获取发起人信息 可用于远程
     *
     * @param useRemoteName boolean
     * @return
     */
    public String getSender(boolean useRemoteName) {
        // Turns getSenderId into a display name, in the remote form when useRemoteName is set.
        long senderId = getSenderId();
        String name = ProcessUtils.getUserName(senderId, useRemoteName);
        return name;
    }

    public Object getAllSender(boolean isReturnString) {
        // A non-empty operatorJSON is longer than the two characters of "{}". With such custom
        // operators in need-all mode, the senders are the operatorJSON keys as an FArray;
        // otherwise the two-flag overload decides.
        if (this.operatorJSON.length() > EMPTY_OPERATORJSON && isNeedAllComplete()) {
            return getAllSenderFromOperatorJSON();
        } else {
            return getAllSender(false, isReturnString);
        }
    }

    public String getAllSenderStrFromOperatorJSON() {
        // Produces "name(name)" for each operatorJSON key joined by commas, e.g.
        // {"userA":0,"userB":0} gives "userA(userA),userB(userB)"; getNewOperateJSON splits this
        // form back into names.
        String allSender = "";
        try {
            JSONObject operatorJSON = getOperateJSON();
            Iterator operatorJSONIT = operatorJSON.keys();
            while (operatorJSONIT.hasNext()) {
                String operatorName = operatorJSONIT.next().toString();
                allSender = allSender + operatorName + "(" + operatorName + ")" + ",";

            }

        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        return allSender.substring(0, allSender.length() - 1);
    }

    public FArray getAllSenderFromOperatorJSON() {
        // Same keys as getAllSenderStrFromOperatorJSON, returned as an FArray; a parse error is
        // logged and leaves the array empty or partial.
        FArray result = new FArray();
        try {
            JSONObject operatorJSON = getOperateJSON();
            Iterator operatorJSONIT = operatorJSON.keys();
            while (operatorJSONIT.hasNext()) {
                result.simpleAdd(operatorJSONIT.next().toString());
            }

        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
        return result;
    }

    public String getAllSenderStr(boolean isRemote) {
        // Always asks for the string form; the flag selects remote display names.
        Object obj = getAllSender(true, isRemote);
        return Utils.objectToString(obj);
    }

    /**
     * @param isReturnString            :是否返回字符串形式
     * @param isConsiderRemoteUserName: 是否考虑用户可能有远程登录的情况，如果有则显示为***(name)
     * @return :所有通过此节点填报任务的发起人.设置为"全部执行"时，发起人有多个
     */
    public Object getAllSender(boolean isReturnString, boolean isConsiderRemoteUserName) {

        // At the first node there is no previous node, so the single sender is returned. Past it,
        // users come from the previous node's operators for the operator names found in
        // completeState. They are all returned only when that node needs all operators and more
        // than one user results, as a string with each name followed by a space, or as an FArray.
        if (currentNodeIdx > 0) {
            initReportProcess();
            ProcessNode lastNode = process.getNode(currentNodeIdx - 1);
            long[] alluser = null;
            String completeState = this.getCompleteState();
            try {
                JSONObject json = new JSONObject(completeState);
                Iterator keys = json.keys();

                List jsonList = new ArrayList();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    jsonList.add(json.getJSONObject(key.toString()));
                }
                for (int i = 0; i < jsonList.size(); i++) {
                    JSONObject obj = (JSONObject) jsonList.get(i);
                    String[] names = JSONObject.getNames(obj);
                    for (int ii = 0; ii < names.length; ii++) {
                        alluser = lastNode.getAllRelatedUsers(names[ii]);
                    }
                }
            } catch (JSONException e) {
                FRContext.getLogger().error(e.getMessage());
            }
            //需要全部完成且有多个发起人时返回所有发起人
            if (lastNode.isNeedAllComplete() && alluser != null && alluser.length > 1) {
                // Every user is added to both forms; isReturnString picks which one is returned.
                FArray ret = new FArray();
                String str = "";
                for (long userid : alluser) {
                    String name = ProcessUtils.getUserName(userid, isConsiderRemoteUserName);
                    ret.simpleAdd(name);
                    str += name + " ";
                }
                return isReturnString ? str : ret;
            }
        }

        //正常情况下,返回上一节点任务发起人的名字
        return this.getSender(isConsiderRemoteUserName);
    }

    public long getCreatorId() {
        initProcessTask();
        return task.getCreatorId();
    }

    public Date getDeadLine() {
        return this.deadLine;
    }

    public String getStateName() {
        return ProcessManager.getTaskStateName(this.state);
    }

    /**
     * 获取默认的填报状态
     *
     * @return
     */
    private int getDefaultState() {
        // The state comes from the authority of the node at currentNodeIdx, found by its id in the
        // workflow's node list; a failed lookup gives -1.
        int rpt = -1;
        initReportProcess();
        long nodeId = ProcessUtils.getIdFromStr(process.getNodesArr()[this.currentNodeIdx]);
        try {
            ProcessNode node = ProcessNodeDAO.getInstance().findByID(nodeId);
            rpt = ProcessManager.getStateByAuthority(node.getAuthority());
        } catch (Exception e) {

        }
        return rpt;
    }

    public JSONObject createJSONObject() throws JSONException {
        // Without a user id, no report path or cutpage is added.
        return createJSONObject(-1);
    }

    /**
     * 生成当前节点信息json
     *
     * @param taskComID
     * @return
     */
    public JSONObject createJSONObject(long taskComID) throws JSONException {

        // Builds the summary object for one task entry. Any exception is logged and the partly
        // filled object is returned, so later keys may be absent.
        JSONObject json = new JSONObject();
        try {
            initProcessTask();
            long id = task.getCreatorId();
            json.put("name", task.getName());
            json.put("creatorId", id);
            json.put("creatorName", ProcessUtils.getUserName(id));
            if (this.deadLine != null) {
                json.put("deadLine", DateUtils.getDate2Str("yyyy-MM-dd HH:mm", this.deadLine));
            }

            initReportProcess();
            ProcessNode node = process.getNode(currentNodeIdx);

            // A closed task reports a fixed authority string instead of the node's own.
            json.put("authority", isClosed() ? "00000000000" : node.getAuthority());
            // With a user id, the first report control whose operator undertakes that id supplies
            // reportPath and the cutpage value, and the loop stops there.
            if (taskComID != -1) {
                String reportControl = node.getReportControl();

                json.put("reportControl", node.getReportControl());
                JSONArray rcArray = new JSONArray(reportControl);
                for (int i = 0; i < rcArray.length(); i++) {
                    JSONObject rc = rcArray.getJSONObject(i);
                    ProcessOperator operator = new ProcessOperator(rc.optString(OPERATOR));
                    if (operator.isUnderTakeBy(taskComID)) {
                        String path = rc.optString("reportPath");
                        json.put("reportPath", path);
                        getCutpageAndPutInParameters(node, json);
                        json.put("parameters", "parameters");
                        break;
                    }

                }


            }
            json.put("needOfflineReport", node.isNeedOfflineReport());
            json.put("id", this.id);
            json.put("taskId", this.taskId);
            json.put("state", state);
            json.put("stateName", getStateName());
            // Same test as getAllSender(boolean): custom operators in need-all mode list the
            // operatorJSON keys, otherwise the previous node's senders with remote names.
            if (operatorJSON.length() > EMPTY_OPERATORJSON && isNeedAllComplete()) {
                json.put("sender", getAllSenderStrFromOperatorJSON());
            } else {
                json.put("sender", getAllSenderStr(true));
            }

            json.put("sendTime", DateUtils.getDate2Str("yyyy-MM-dd HH:mm", this.sendTime));
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
        return json;
    }

    public JSONObject createDetailedJSONObject() throws Exception {
        // Unlike createJSONObject, failures here propagate, for example when the note does not
        // parse.
        JSONObject json = this.createJSONObject();

        json.put(CURRENT_NODE_IDX, this.currentNodeIdx);
        // The route is sent as its node indexes only.
        json.put(NODE_ROUTE, this.getNodeIdxFromNodeRoute(nodeRoute));

        JSONArray noteJSON = new JSONArray();
        if (this.note != null && this.note.length() > 0) {
            noteJSON = new JSONArray(this.note);
        }
        json.put(NOTE, noteJSON);

        initReportProcess();

        json.put("process", process.createDetailedJSONObject());

        return json;
    }

    /**
     * 获取节点索引路径
     *
     * @param routeJSON
     * @return
     * @throws JSONException
     */
    private JSONArray getNodeIdxFromNodeRoute(String routeJSON) throws JSONException {
        // Takes every key of every route object as an int, e.g. [{"0":"a"},{"2":"b"}] gives [0,2].
        JSONArray idx = new JSONArray();
        JSONArray routeArray = new JSONArray(routeJSON);
        for (int i = 0; i < routeArray.length(); i++) {
            JSONObject rc = routeArray.getJSONObject(i);
            Iterator key = rc.keys();
            while (key.hasNext()) {
                idx.put(Integer.parseInt(Utils.objectToString(key.next())));
            }
        }
        return idx;
    }

    /**
     * 获取当前操作者 角色或用户名
     *
     * @return
     */
    public String getCurrentOperator() {
        // Returns the node's raw authority string, not a display name.
        initReportProcess();
        return process.getNode(currentNodeIdx).getAuthority();
    }

    /**
     * 获取当前操作者权限名
     * 角色名或者Admin或者Creator
     *
     * @return
     */
    public String getCurrentOperatorName() {
        initReportProcess();
        ProcessNode node = process.getNode(currentNodeIdx);
        return ProcessManager.getTaskAuthorityName(node.getAuthority(), node.isNeedOfflineReport());
    }

    /**
     * 当前填报工作流节点是否由该用户执行
     *
     * @param userID
     * @return
     */
    public boolean isUnderTakeBy(long userID) {
        // Undertakers come from getCurrentUnderTaker, which lists only operators still flagged 0
        // in completeState, so a user who has completed their part here no longer counts.
        ProcessOperator[] underTakers = getCurrentUnderTaker();
        for (int i = 0; i < underTakers.length; i++) {
            if (underTakers[i].isUnderTakeBy(userID)) {
                return true;
            }
        }
        return false;
    }

    /*
     * 用户是否已经完成此任务在他需要完成的部分任务
     */
    public boolean isCompletedBy(long uid) throws Exception {
        //先判断当前用户是否是控制节点的操作人员，即是否其中一个当前操作人员
        if (!this.isClosed() && this.isUnderTakeBy(uid)) {
            // An open task still waiting for this user is not completed by them; a closed task
            // that still lists the user counts as completed.
            return false;
        }

        if (this.isClosed() && this.isUnderTakeBy(uid)) {
            return true;
        }

        initReportProcess();
        int maxIdx = this.currentNodeIdx;
        int maxRoutePoint = this.getMaxRoutePoint();
        if (maxRoutePoint > this.currentNodeIdx) {
            maxIdx = maxRoutePoint + 1;
        }

        for (int i = 0; i <= maxIdx; i++) {
            JSONObject json = new JSONObject(this.completeState);
            // Completed means some report map holds a non-zero flag for an operator name that
            // expands to this user id.
            if (this.isReportCompletedByUser(uid, json.keys(), json)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRelatedWith(long uid) {
        // Related means the user appears among the operators of any node, completed or not.
        long[] relatedIds = this.getAllRelatedUsers();
        return ArrayUtils.contains(relatedIds, uid);
    }


    /**
     * The caller passes a fresh key iterator over json. Flags are read as text and parsed, so each
     * must be numeric; a name with a non-zero flag is expanded into user ids with
     * ProcessOperator.getAllUserId and searched for uid.
     */
    private boolean isReportCompletedByUser(long uid, Iterator key, JSONObject json) throws JSONException {
        while (key.hasNext()) {
            JSONObject jobject = json.getJSONObject(Utils.objectToString(key.next()));
            Iterator iterator = jobject.keys();
            while (iterator.hasNext()) {
                String nodekey = Utils.objectToString(iterator.next());
                //已完成
                if (Integer.parseInt(jobject.getString(nodekey)) != NOT_COMPLETE) {
                    //判断key是不是就是当前用户
                    long[] old = ProcessOperator.getAllUserId(nodekey);
                    if (ArrayUtils.contains(old, uid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 当前的用户操作者
     * 其中一个
     *
     * @return
     */
    public long[] getCurrentUnderTakerIds() {
        // Merges the user ids of every outstanding operator at the current node and removes
        // duplicates; an error in getCurrentUnderTaker gives an empty array.
        ProcessOperator[] operators = this.getCurrentUnderTaker();
        long[] allIds = new long[0];

        for (int i = 0; i < operators.length; i++) {
            long[] ids = operators[i].getAllUserId();
            allIds = ArrayUtils.addAll(allIds, ids);
        }
        allIds = ProcessUtils.unique(allIds);
        return allIds;
    }


    public long[] getCurrentNodeOperatorIds() throws Exception {
        // Unlike getCurrentUnderTakerIds, counts every operator of the current node, whether or
        // not they have completed.
        ProcessOperator[] operators = getNodeUnderTaker(currentNodeIdx, true);
        long[] allIds = new long[0];

        for (int i = 0; i < operators.length; i++) {
            long[] ids = operators[i].getAllUserId();
            allIds = ArrayUtils.addAll(allIds, ids);
        }
        allIds = ProcessUtils.unique(allIds);
        return allIds;
    }

    public long[] getAllRelatedUsers() {
        // Collects every node's full operator list; a node that fails is logged and skipped, and
        // null operators are ignored before the ids are merged and deduplicated.
        initReportProcess();
        ProcessOperator[] nodeUnderTakers = new ProcessOperator[0];
        int processCount = process.getNodeCount();
        for (int i = 0; i < processCount; i++) {
            try {
                nodeUnderTakers = (ProcessOperator[]) ArrayUtils.addAll(nodeUnderTakers, getNodeUnderTaker(i, true));
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage());
            }
        }
        long[] allIds = new long[0];

        for (int i = 0; i < nodeUnderTakers.length; i++) {
            if (nodeUnderTakers[i] != null) {
                long[] ids = nodeUnderTakers[i].getAllUserId();
                allIds = ArrayUtils.addAll(allIds, ids);
            }
        }
        // 去除相同的ID号
        allIds = ProcessUtils.unique(allIds);
        return allIds;
    }

    public ProcessOperator[] getCurrentUnderTaker() {
        // Any exception becomes an empty array, so callers such as isUnderTakeBy see no
        // undertaker.
        try {
            return getNodeUnderTaker(currentNodeIdx);
        } catch (Exception e) {
            return new ProcessOperator[0];
        }
    }


    /**
     * 获取nodeIdx节点的操作人员
     *
     * @param nodeIdx
     * @return
     * @throws Exception
     */
    public ProcessOperator[] getNodeUnderTaker(int nodeIdx) throws Exception {
        return getNodeUnderTaker(nodeIdx, false);
    }

    /**
     * 当前填报工作流节点由谁完成
     * nodeIdx 节点的操作人员
     *
     * @return
     */
    public ProcessOperator[] getNodeUnderTaker(int nodeIdx, boolean all) throws Exception {
        // Empty results cover three cases: no workflow loaded, an index outside 0 to nodeCount-1,
        // and a node whose report-control array is empty.
        initReportProcess();
        if (process == null) {
            return new ProcessOperator[0];
        }
        if (nodeIdx < 0 || nodeIdx >= this.process.getNodeCount()) {
            return new ProcessOperator[0];
        }

        ProcessNode node = process.getNode(nodeIdx);
        String reportControl = node.getReportControl();
        JSONArray rc = new JSONArray(reportControl);
        if (rc.length() == 0) {
            return new ProcessOperator[0];
        } else {
            // With all set the node's own operator list is returned; otherwise operators are
            // rebuilt from this impl's completeState, and nodeIdx only serves the checks above.
            if (all) {
                return node.getAllProcessOperator();
            }
            ProcessOperator[] operators;
            //不需要全部执行查看已经完成了那些
            JSONObject json = new JSONObject(this.completeState);
            // A fresh iterator over the parsed state, consumed by makeOperatorList.
            List operatorList = makeOperatorList(json, json.keys());
            operators = new ProcessOperator[operatorList.size()];
            operatorList.toArray(operators);

            return operators;
        }
    }

    /**
     * 从参数中取出分页参数放入json
     *
     * @param node
     * @param json
     * @throws JSONException
     */
    private void getCutpageAndPutInParameters(ProcessNode node, JSONObject json) throws JSONException {
        // Only the first report control's parameters are searched. The first "__cutpage__" entry's
        // value is stored under CUTPAGE; with no such entry nothing is added.
        JSONArray rcArray = new JSONArray(node.getReportControl());
        JSONObject rc = (JSONObject) rcArray.get(0);
        JSONArray parameters = (JSONArray) rc.get("parameters");
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject parmeter = (JSONObject) parameters.get(i);
            if (ComparatorUtils.equals(parmeter.get("name"), "__cutpage__")) {
                json.put(CUTPAGE, parmeter.optString("value"));
                break;
            }
        }

    }

    /**
     * @param json
     * @param keys
     */
    private List<ProcessOperator> makeOperatorList(JSONObject json, Iterator keys) throws Exception {
        // Builds one operator per report map from its outstanding names. The type comes from the
        // first outstanding name and the string is "type##type##name1##name2"; e.g.
        // {"r":{"a":0,"b":1,"c":0}} with type t gives "t##t##a##c". A map with nothing outstanding
        // adds no operator.
        List operatorList = new ArrayList<ProcessOperator>();
        //将角色的权限换成一个操作人员，一个用户或者角色，或者多个用户和角色；
        while (keys.hasNext()) {
            JSONObject jobject = json.getJSONObject(Utils.objectToString(keys.next()));
            Iterator iterator = jobject.keys();
            /*每个报表新建一个操作人员*/
            int operatorType = -1;

            String result = "";
            while (iterator.hasNext()) {
                String inner_key = Utils.objectToString(iterator.next());
                /**
                 * 每个报表的未完成
                 */
                if (Integer.parseInt(jobject.getString(inner_key)) == NOT_COMPLETE) {
                    if (operatorType < 0) {
                        operatorType = ProcessOperator.getOperatorType(inner_key);
                    }
                    result += inner_key + "##";
                }
            }
            // Drops the trailing separator left by the loop.
            if (result.endsWith("##")) {
                result = result.substring(0, result.length() - 2);
            }
            if (operatorType >= 0 && result.length() > 0) {
                String preOperator = operatorType + "##";
                String operator = preOperator + preOperator + result;
                operatorList.add(new ProcessOperator(operator));
            }
        }
        return operatorList;
    }

    /**
     * 获取本操作者的操作报表路径
     *
     * @return
     */
    public String getUserReportPath(long uid) {
        // No report controls gives null; with several, the first one the user undertakes wins;
        // otherwise, including a single control, the first control's path is returned. Any error
        // gives null.
        ProcessNode node = this.getCurrentNode();
        try {
            JSONArray rcs = new JSONArray(node.getReportControl());
            if (rcs.length() == 0) {
                return null;
            } else if (rcs.length() > 1) {
                for (int j = 0; j < rcs.length(); j++) {
                    ReportControl rc = new ReportControl(rcs.getString(j));
                    if (rc.isUnderTakeBy(uid)) {
                        return rc.getReportPath();
                    }
                }
            }
            return new ReportControl(rcs.getString(0)).getReportPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将当前填报工作流任务生成离线包的数据
     *
     * @param userId
     */
    public void makeOfflineReportData(HttpServletRequest req, HttpServletResponse res, long userId, ByteArrayOutputStream baos) {
        String path = getUserReportPath(userId);
        try {
            // The impl id, task id and sender are put on the request before the export runs.
            req.setAttribute("__processtaskid__", this.id);
            req.setAttribute("fr_task_id", this.frTaskId);
            req.setAttribute("fr_task_sender", this.sender);
            //先generate出zip包
            String fileName = getName();
            Browser browser = Browser.resolve(req);
            String encodedName = browser.getEncodedFileName4Download(fileName);
            // The response gets the zip context with the encoded name, while the exported bytes go
            // into baos for the caller.
            ExportUtils.setZipContext(res, encodedName, true);
            WriteHTMLExporter presenter = new WriteHTMLExporter();
            presenter.export(baos, req, path, this.id, userId);

            ProcessManager.log(userId, this, Inter.getLocText("FR-Engine_RP_Send_Offline_Report"));
        } catch (Exception e) {
            // A failed export is logged under the process and task names, and baos keeps whatever
            // was written.
            ProcessManager.error(userId, ProcessManager.getProcessName(task.getProcessId()), ProcessManager.getTaskName(getTaskId()), "Failed to send offline Report");
        }
    }

    public void checkAndSendOfflineEmail(HttpServletRequest req, HttpServletResponse res) {
        // Without both request and response, as when onIssue runs with nothing held in
        // RequestHolder, no email goes out.
        if (req == null || res == null) {
            return;
        }
        if (!this.getCurrentNode().isNeedOfflineReport()) {
            return;
        }
        // One email per outstanding user of the current node, each with its own export.
        long[] userids = this.getCurrentUnderTakerIds();
        for (long userid : userids) {
            sendOfflineEmail(req, res, userid);
        }
    }

    private void sendOfflineEmail(HttpServletRequest req, HttpServletResponse res, long userId) {
        // Each package is written to a zip file named after the task under the web report path,
        // mailed as an attachment, then deleted. Exceptions are swallowed.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        makeOfflineReportData(req, res, userId, baos);

        final byte[] bytes = baos.toByteArray();
        String fileName = this.getName();
        String title = this.getName();

        try {
            File file = new File(FRContext.getCurrentEnv().getWebReportPath() + "/" + fileName + ".zip");
            OutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
            out.close();

            boolean canSend = true;
            String to = null;
            // Mail goes only to a valid user with a known address; the file is deleted either way.
            if (ProcessUtils.invalidUser(userId)) {
                canSend = false;
            } else {
                to = ProcessUtils.getUserEmail(userId);
                if (to == null) {
                    canSend = false;
                }
            }

            if (canSend) {
                EmailManager email = ConfigManager.getProviderInstance().getEmailManager();
                email.send(to, null, null, title, title, file);
            }

            file.delete();

        } catch (Exception e) {

        }

    }

    /**
     * 指定用户userId是否有当前离线模板的操作权限
     */
    public boolean isValidOfflineOperator(long userId, int operateNodeIdx) {
        // All three must hold: the offline package targets the current node, the user is an
        // outstanding undertaker, and the node uses offline reports.
        return operateNodeIdx == this.currentNodeIdx && this.isUnderTakeBy(userId) && this.getCurrentNode().isNeedOfflineReport();
    }


    /**
     * 增加提交日志
     *
     * @param username 用户名
     * @param message  填报语
     * @return
     */
    public boolean addNote(int nodeIdx, String username, String message) {
        // Stamps the note with the current time to the second.
        String time = DateUtils.getDate2Str("yyyy-MM-dd HH:mm:ss", new Date());
        return addNote(nodeIdx, username, message, time);
    }

    /**
     * 增加提交日志
     *
     * @param username 用户名
     * @param message  填报语
     * @param time     时间
     * @return
     */
    public boolean addNote(int nodeIdx, String username, String message, String time) {
        // Appends {nodeIdx, user, message, time} to the note array and writes only the note
        // column. The in-memory note is replaced before that update, and any exception returns
        // false.
        try {
            JSONArray noteJSON;
            if (this.note == null) {
                noteJSON = new JSONArray();
            } else {
                noteJSON = new JSONArray(this.note);
            }

            JSONObject noteLog = new JSONObject();
            noteLog.put("nodeIdx", nodeIdx);
            noteLog.put("user", username);
            noteLog.put("message", message);


            noteLog.put("time", time);
            noteJSON.put(noteLog);
            String noteJSONStr = noteJSON.toString();
            this.setNote(noteJSONStr);
            return ProcessTaskImplDAO.getInstance().updateNote(this.id, noteJSONStr);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取上一个有效填报节点
     */
    public JSONObject getBackTarget() throws Exception {
        // For the previous node, returns an object keyed by report path whose arrays come from
        // each report control's operator. The post-decrement compares the old index, then reads
        // one lower: at index 2 node 1 is read, and at index 0 the result stays empty.
        initReportProcess();
        int currentNodeIdx = this.currentNodeIdx;
        JSONObject retXML = new JSONObject();

        if (currentNodeIdx-- > 0) {
            ProcessNode node = process.getNode(currentNodeIdx);
            String reportControl = node.getReportControl();
            JSONArray rc = new JSONArray(reportControl);

            JSONObject operator = getOperateJSON();
            // With no custom operators and a previous node whose operators all have type 3 by
            // lastNodeUseDataSource, the operator map is rebuilt from the senders.
            if (operator.length() == 0 && lastNodeUseDataSource()) {
                operator = getNewOperateJSON();
            }
            boolean needAllComplete = node.isNeedAllComplete();
            // 上级节点处在RouteJSON的位置
            String parentNode = getBackOperator(currentNodeIdx);

            // A node with no report controls gives the empty object.
            if (rc.length() == 0) {
                return retXML;
            } else {
                for (int i = 0; i < rc.length(); i++) {
                    ReportControl rcs = new ReportControl(rc.getJSONObject(i));

                    JSONArray ja;
                    // Several controls sharing a report path add into one array.
                    if (retXML.has(rcs.getReportPath())) {
                        ja = (JSONArray) retXML.get(rcs.getReportPath());
                    } else {
                        ja = new JSONArray();
                    }
                    ja = rcs.getOperator().toJSONArray(operator, needAllComplete, ja, parentNode);
                    retXML.put(rcs.getReportPath(), ja);
                }
            }
        }
        return retXML;
    }

    /**
     * 获取上级节点的内容
     *
     * @param currentNodeIdx
     * @return
     * @throws JSONException
     */
    private String getBackOperator(int currentNodeIdx) throws JSONException {
        // Returns the operator recorded in the route for that node index at its first match, or ""
        // when the route never visited it. For [{"0":"a"},{"1":"b"}] and index 1 the result is
        // "b".
        String jsonStr = getNodeRoute();
        JSONArray array = new JSONArray(jsonStr);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Iterator iKeys = obj.keys();
            while (iKeys.hasNext()) {
                String nodeIdx = Utils.objectToString(iKeys.next());
                int num = Integer.parseInt(nodeIdx);
                if (num == currentNodeIdx) {
                    return obj.getString(nodeIdx);
                }
            }
        }
        return "";
    }

    /**
     * 退回任务的数据源是源
     *
     * @return
     * @throws JSONException
     */
    private JSONObject getNewOperateJSON() throws JSONException {
        // Splits the sender text on commas and keeps each piece up to its first parenthesis, so
        // "userA(userA),userB(userB)" gives {"userA":"0","userB":"0"}.
        String senders = this.getAllSender(true).toString();
        String senderArray[] = senders.split(",");
        JSONObject obj = new JSONObject();
        for (int i = 0; i < senderArray.length; i++) {
            Pattern pattern = Pattern.compile("[()]");
            String senderName = pattern.split(senderArray[i])[0];
            obj.put(senderName, "0");
        }
        return obj;
    }

    /**
     * 上一点是否是使用数据源
     *
     * @return
     * @throws JSONException
     */
    private boolean lastNodeUseDataSource() throws JSONException {
        // Operator strings are ":"-separated segments ("1##1##li01", or "prefix:type-part"), and the
        // type is the second "##" field of the last segment. Returns true only when every report
        // control has type 3. A segment lacking "##" throws ArrayIndexOutOfBoundsException.
        boolean result = true;
        int currentNodeIdx = this.currentNodeIdx;
        // getBackTarget calls this only after checking currentNodeIdx is above 0, so the previous
        // index is at least 0.
        ProcessNode node = process.getNode(currentNodeIdx - 1);
        String reportControl = node.getReportControl();
        JSONArray rc = new JSONArray(reportControl);
        String str = "";
        for (int i = 0; i < rc.length(); i++) {
            JSONObject object = rc.getJSONObject(i);
            str = object.getString(OPERATOR);
            if (str != null) {
                String[] strs = str.split(OPERATOR_DELIMITER);
                String user = strs[strs.length - 1];
                String[] types = user.split("##");
                int opType = Integer.parseInt(types[1]);
                if (opType != 3) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 任务退回
     */
    public void taskBack(long uid, String routeID, String backNode) throws Exception {
        // The sender becomes the user moving the task back before either branch runs.
        updateSendInfo(uid);
        // Without a target, only this impl's flags are cleared in memory; nothing is saved or
        // deleted.
        if (backNode == null) {
            // 设置为未执行
            resetCompleteState();
        } else {
            // backNode maps report keys to arrays of {"value": operator name}; each earlier impl
            // whose completion map holds that key and name is sent back.
            ProcessTask task = getTask();
            int currentNode = getCurrentNodeIdx();
            // The post-decrement visits every earlier node: from index 3 it checks 2, 1 and 0.
            while (currentNode-- > 0) {
                List list = task.getAllProcessTaskImpl(currentNode);
                for (int i = 0; i < list.size(); i++) {
                    ProcessTaskImpl impl = (ProcessTaskImpl) list.get(i);
                    String compeleteJSON = impl.getCompleteState();
                    JSONObject comObj = new JSONObject(compeleteJSON);
                    JSONObject operaterObj = new JSONObject(backNode);
                    Iterator iterator = operaterObj.keys();
                    while (iterator.hasNext()) {
                        String nodeObjKey = Utils.objectToString(iterator.next());
                        if (!comObj.has(nodeObjKey)) {
                            continue;
                        }
                        JSONObject nodeObj = comObj.getJSONObject(nodeObjKey);
                        //规范节点JSON
                        JSONArray nodeArray = operaterObj.getJSONArray(nodeObjKey);
                        for (int m = 0; m < nodeArray.length(); m++) {
                            JSONObject nodeOper = nodeArray.getJSONObject(m);
                            String value = nodeOper.optString("value");
                            if (nodeObj.has(value)) {
                                // 对节点的json的处理
                                //深度拷贝一份，保存当前的所走过的节点
                                fireNodeChange(uid, routeID, currentNodeIdx - 1, value);
                                // fireNodeChange has already extended this.nodeRoute, so the impl
                                // receives the route including the back step.
                                impl.setNodeRoute(this.nodeRoute);
                                nodeObj.put(value, NOT_COMPLETE);
                                impl.setFrTaskId(this.frTaskId);
                                impl.setNote(this.getNote());
                                impl.initCompleteState(comObj.toString());

                                impl.setCurrentNodeIdx(currentNodeIdx - 1);
                                impl.updateSendInfo(uid);
                                impl.setOperatorOffset(uid);
                                impl.setOperatorOffsetName(ProcessUtils.getUserNameById(uid));
                                // State 3 marks an impl that was sent back; taskForward and
                                // nodeToNext test for it.
                                impl.setState(3);
                                this.updateSendInfo(uid);

                                ProcessTaskImplDAO.getInstance().saveOrUpdate(impl);
                            }
                        }

                    }
                }
            }
            // This impl is removed after the earlier impls have been saved.
            ProcessTaskImplDAO.getInstance().delete(this);
            this.clear();

        }
    }


    public void taskForward(long uid, String nextID, int updateState) throws Exception {
        // Marks COMPLETE each of the user's operator names present in the report map named nextID,
        // then saves. For {"r1":{"userA":0,"userB":0}}, user operators [userA] and nextID "r1",
        // the state becomes {"r1":{"userA":1,"userB":0}}. A null or unknown nextID changes nothing
        // but still saves.
        JSONObject reportCompJSON = new JSONObject(this.completeState);
        List myselfOpSet = ProcessManager.getUserOps(uid);
        //将本分报表对应的节点的完成状态置为完成
        if (nextID != null && reportCompJSON.has(nextID)) {
            JSONObject workFlowCompJSON = reportCompJSON.getJSONObject(nextID);
            for (Object op : myselfOpSet) {
                if (!workFlowCompJSON.has((String) op)) {
                    continue;
                }
                //更改这个可以控制当前节点由哪些组件来操作
                workFlowCompJSON.put((String) op, COMPLETE);
            }
        }
        this.completeState = reportCompJSON.toString();
        ProcessTaskImplDAO.getInstance().saveOrUpdate(this);

        //检测是否有权限可以直接流转到下一节点
        if (isDerectToNext() && this.getState() != 3) {
            // Direct advance applies only when the task was not sent back (state 3); in every
            // other case it moves on only once checkAllComplete passes, so in the example above a
            // need-all node with two operators waits for userB.
            checkLastAndToNext(uid, nextID, updateState);
        } else {
            if (this.checkAllComplete()) {
                checkLastAndToNext(uid, nextID, updateState);
            }
        }
    }

    /**
     * 是否直接流转下一节点
     *
     * @return
     */
    private boolean isDerectToNext() throws Exception {
        // Direct means either need-all is off or the node's first report control has a single
        // operator.
        if (!this.isNeedAllComplete() || this.getOperatorNumFromNodeIdx(this.getCurrentNodeIdx()) == SINGLE_OPERATOR) {
            return true;
        }
        return false;
    }

    /**
     * One entry per route step, holding the user id looked up from that step's operator; a step
     * with no keys leaves null.
     */
    public Long[] getRouteNodeOperatorIds() throws Exception {
        String jsonStr = getNodeRoute();
        JSONArray array = new JSONArray(jsonStr);
        Long[] longArray = new Long[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Iterator iKeys = obj.keys();
            while (iKeys.hasNext()) {
                String nodeIdx = Utils.objectToString(iKeys.next());
                longArray[i] = ProcessUtils.getUserIdFromStr(obj.getString(nodeIdx));
            }
        }
        return longArray;
    }

    public int getOperatorNumFromNodeIdx(int currenNodeIdx) throws Exception {
        // Reads the workflow and node from the DAOs afresh rather than the cached process, and
        // counts the operators of the node's first report control only.
        String[] nodeArr = ReportProcessDAO.getInstance().findByID(this.processId).getNodesArr();
        long nodeID = ProcessUtils.getIdFromStr(nodeArr[this.getCurrentNodeIdx()]);
        String report = ProcessNodeDAO.getInstance().findByID(nodeID).getReportControl();
        JSONArray rc = new JSONArray(report);
        ProcessOperator operator = new ReportControl(rc.getString(0)).getOperator();
        return operator.getOperatorCount();
    }

    /*
     * 个性化顺序的流转从数据库读出来后，初始化指定的workFlow参数
     */

    public void initOperateJSON(JSONObject obj) {
        // Replaces the operator map with the given object's text.
        operatorJSON = obj.toString();
    }

    public JSONObject getOperateJSON() throws JSONException {
        // Parses a new object on each call, so changing the result never alters operatorJSON;
        // nodeToNext relies on this when it removes keys.
        return new JSONObject(operatorJSON);
    }

    /**
     * 检测最后是否执行完成
     * 完成之后判断下一点
     *
     * @throws Exception
     */
    private void checkLastAndToNext(long userId, String nextID, int updateState) throws Exception {
        // At the last node the task closes once the other records are complete; at any other node
        // it is handed to the next node's impls.
        updateSendInfo(userId);
        if (isLastNode()) {
            boolean ret = lastNodeAllComplete(userId, nextID, updateState);
            if (ret) {
                // In need-all mode with several operators, the other last-node records are cleaned
                // up before the close.
                if (needAllComplete && getOperatorNumFromNodeIdx(this.getCurrentNodeIdx()) > 1) {
                    dealLastNodeNeedAllComplete(userId);
                }
                // Passes false, so taskClose skips checkValidBeforeMove.
                taskClose(userId, false);
            }
        } else {
            nodeToNext(userId, nextID, updateState);
        }
    }

    private void dealLastNodeNeedAllComplete(long userId) throws Exception {

        // For each last-node impl of this task, each report map that does not name the user leads
        // to deleting that impl; a map containing "_" ends the whole method at once.
        long task_id = ProcessUtils.getTreatedTaskId(this.taskId);
        ProcessTask tempTask = ProcessTaskDAO.getInstance().findByID(task_id);
        List list = this.task.getAllProcessTaskImpl(this.taskId);
        for (int i = 0, sizei = list.size(); i < sizei; i++) {
            ProcessTaskImpl impl = (ProcessTaskImpl) list.get(i);
            if (impl.isLastNode()) {
                String jsonStr = impl.getCompleteState();
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator it = jsonObject.keys();
                while (it.hasNext()) {
                    JSONObject obj = jsonObject.getJSONObject(it.next().toString());
                    if (obj.toString().contains(ROLE_DIFF)) {
                        return;
                    }
                    if (obj.has(ProcessUtils.getUserNameById(userId))) {
                        continue;
                    }

                    ProcessTaskImplDAO.getInstance().delete(impl);
                    ProcessManager.removeTask(impl.getId());
                }
            }
        }
    }

    /**
     * Drops the current user's own records, then checks the rest. The result is true only when
     * every remaining record is complete. With no other records the result stays true.
     */
    private boolean lastNodeAllComplete(long userId, String nextID, int updateState) throws Exception {
        boolean ret = true;
        if (needAllComplete && getOperatorNumFromNodeIdx(this.getCurrentNodeIdx()) > 1) {

            long task_id = ProcessUtils.getTreatedTaskId(this.taskId);
            ProcessTask tempTask = ProcessTaskDAO.getInstance().findByID(task_id);
            List list = this.task.getAllProcessTaskImpl(this.taskId);
            // A record is removed once, at the first report map that names the user.
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                ProcessTaskImpl impl = (ProcessTaskImpl) iterator.next();
                String jsonStr = impl.getCompleteState();

                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator itt = jsonObject.keys();

                while (itt.hasNext()) {
                    JSONObject obj = jsonObject.getJSONObject(itt.next().toString());
                    if (obj.has(ProcessUtils.getUserNameById(userId))) {
                        iterator.remove();
                        break;
                    }
                }
            }

            for (int m = 0, sizem = list.size(); m < sizem; m++) {
                ProcessTaskImpl impl = (ProcessTaskImpl) list.get(m);
                // taskCompleted is evaluated before ret, so every remaining record is checked even
                // after one fails.
                ret = taskCompleted(userId, impl) && ret;

            }
        }
        return ret;
    }

    private boolean taskCompleted(long userId, ProcessTaskImpl impl) throws JSONException {
        // Maps that name the user are skipped; any 0 flag in another map gives false, and no maps
        // give true.
        boolean ret = true;
        String jsonStr = impl.getCompleteState();
        JSONObject jsonObject = new JSONObject(jsonStr);
        Iterator itt = jsonObject.keys();
        while (itt.hasNext()) {
            JSONObject obj = jsonObject.getJSONObject(itt.next().toString());
            if (obj.has(ProcessUtils.getUserNameById(userId))) {
                continue;
            }
            Iterator innerItt = obj.keys();
            while (innerItt.hasNext()) {
                if (0 == obj.getInt(innerItt.next().toString())) {
                    return false;
                }
            }
        }
        return ret;
    }

    private void nodeToNext(long userId, String nextID, int updateState) throws Exception {
        // The next node's impls come from the task found by the treated task id. A task that was
        // sent back (state 3) follows backTaskToNext; every other task goes through each next
        // impl.
        long task_id = ProcessUtils.getTreatedTaskId(this.taskId);
        ProcessTask tempTask = ProcessTaskDAO.getInstance().findByID(task_id);
        List userTree = tempTask.getAllProcessTaskImpl(this.getCurrentNodeIdx() + 1);
        if (this.getState() == 3) {
            backTaskToNext(tempTask, userTree, userId, updateState, nextID);
        } else {

            ProcessTaskImpl impl = null;
            for (int index = 0, size = userTree.size(); index < size; index++) {
                impl = (ProcessTaskImpl) userTree.get(index);
                // Operators are the outstanding names in that impl's own completion state.
                ProcessOperator[] operators = impl.getNodeUnderTaker(this.getCurrentNodeIdx() + 1);
                JSONObject operatorTempJson = impl.getOperateJSON();
                // Removes from the impl's operator copy any key a later impl also holds, so a
                // shared operator is handled only by the last impl that has it: with
                // {"userA","userB"} followed by {"userB"}, the first keeps only userA.
                for (int i = index + 1; i < size; i++) {
                    JSONObject operatorIndexJson = ((ProcessTaskImpl) userTree.get(i)).getOperateJSON();
                    for (Iterator it = operatorTempJson.keys(); it.hasNext(); ) {
                        Object key = it.next().toString();
                        if (operatorIndexJson.has(key.toString())) {
                            it.remove();
                        }
                    }
                }

                boolean useDataSource = impl.isUseDataSource();

                for (int i = 0; i < operators.length; i++) {
                    ProcessTaskImpl retImpl;

                    // Each path returns the impl that now holds the task, or this when nothing
                    // moved.
                    if (useDataSource) {
                        retImpl = dataSourceTaskToNext(tempTask, impl, operatorTempJson, userId, nextID);
                    } else {
                        if (needAllComplete && getOperatorNumFromNodeIdx(this.getCurrentNodeIdx()) > 1) {
                            retImpl = allCompleteTaskToNext(tempTask, index, impl, size, userId, nextID);
                        } else {
                            retImpl = notAllCompleteTaskToNext(tempTask, index, size, impl, userId, nextID);
                        }
                    }
                    // taskPass passes 2 and taskReport -1; -1 takes the state from the receiving
                    // node's authority.
                    if (updateState != -1) {
                        retImpl.setState(updateState);
                    } else {
                        retImpl.setState(retImpl.getDefaultState());
                    }
                    ProcessTaskImplDAO.getInstance().update(retImpl);
                }
            }


        }
    }

    private void backTaskToNext(ProcessTask task, List userTree, long userId, int updateState, String nextID) {
        try {
            // All impls of the task, used to test whether every record of the same operator offset
            // is complete.
            List allTaskImpl = task.getAllTaskImpl();
            for (int index = 0; index < userTree.size(); index++) {
                ProcessTaskImpl impl = (ProcessTaskImpl) userTree.get(index);
                String operator = this.operatorOffsetName;
                // The next impl is the one undertaken by the user named in operatorOffsetName;
                // only the first such impl is handled, since the method returns after it.
                if (impl.isUnderTakeBy(ProcessUtils.getUserIdFromStr(operator))) {
                    List list = new ArrayList();
                    boolean isAllComplete = isAllComplete(allTaskImpl, list);
                    if (isAllComplete || isDerectToNext()) {
                        // In direct mode only this record is merged and deleted, replacing the
                        // list isAllComplete gathered.
                        if (isDerectToNext()) {
                            list = new ArrayList();
                            list.add(this);
                        }
                        deleteTaskImpl(list, true, false);
                        ProcessTaskImpl retImpl = (ProcessTaskImpl) userTree.get(index);
                        taskToIssue(task, retImpl, userId, nextID);
                        if (updateState != -1) {
                            retImpl.setState(updateState);
                        } else {
                            retImpl.setState(retImpl.getDefaultState());
                        }
                        ProcessTaskImplDAO.getInstance().saveOrUpdate(retImpl);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * Looks only at records matching this operator offset by id or name. The first incomplete one
     * gives false; when all matched are complete they are collected into resultList and true is
     * returned; with no match the result is false.
     */
    private boolean isAllComplete(List list, List resultList) throws Exception {
        ProcessTaskImpl impl = null;
        boolean flag = false;
        for (int index = 0, size = list.size(); index < size; index++) {
            impl = (ProcessTaskImpl) list.get(index);
            if (impl.getOperatorOffset() == this.operatorOffset || ComparatorUtils.equals(impl.getOperatorOffsetName(), this.operatorOffsetName)) {
                flag = impl.isCompleted();
                if (flag) {
                    resultList.add(impl);
                } else {
                    return flag;
                }
            }

        }
        return flag;
    }

    /**
     * 关联操作者全部完成，则向下节点流转任务
     *
     * @param tempTask
     * @param index
     * @param impl
     * @param size
     * @param userId
     * @param nextID
     * @return
     * @throws Exception
     */
    private ProcessTaskImpl allCompleteTaskToNext(ProcessTask tempTask, int index, ProcessTaskImpl impl, int size, long userId, String nextID) throws Exception {
        // Gathers this node's records for every operator, by role or by user name; a null record
        // means that operator is not done. When all are present their notes and route are merged
        // into this and the impl is issued forward; otherwise this is returned unchanged.
        ProcessTaskImpl retImpl = this;
        ProcessOperator operator = tempTask.getAllProcessOperator(this.getCurrentNodeIdx());
        String[] ids = operator.getIds();
        int operatorCount = operator.getOperatorCount();
        boolean all_compelete = true;
        List list = new ArrayList();

        for (int m = 0; m < operatorCount; m++) {
            List operatorImpls = null;
            if (operator.isRole()) {
                operatorImpls = tempTask.getProcessTaskImplByRole(ids[m], currentNodeIdx);
            } else {
                operatorImpls = tempTask.getProcessTaskImplByUsername(ids[m], currentNodeIdx);
            }
            for (int i = 0; i < operatorImpls.size(); i++) {
                if (operatorImpls.get(i) == null) {
                    all_compelete = false;
                    break;
                } else {
                    list.add(operatorImpls.get(i));
                }
            }
        }

        if (all_compelete) {
            // Records are deleted only when handling the last next impl (index == size - 1); for
            // earlier ones the notes and route are merged without deleting.
            deleteTaskImpl(list, index == size - 1, false);
            retImpl = impl;
            taskToIssue(tempTask, retImpl, userId, nextID);
        }
        return retImpl;
    }

    private void taskToIssue(ProcessTask tempTask, ProcessTaskImpl retImpl, long userId, String nextID) throws Exception {
        String json = retImpl.getCompleteState();
        // fireNodeChange runs first, so the route copied below already has the step to the next
        // node, named after the last operator in the receiving impl's completion state.
        fireNodeChange(userId, nextID, this.currentNodeIdx + 1, getNodeOperatorFromCompleteState(json));
        retImpl.setNodeRoute(this.nodeRoute);
        retImpl.setTaskId(this.taskId);
        retImpl.setFrTaskId(this.frTaskId);
        retImpl.setNote(this.getNote());
        retImpl.setSenderId(userId);
        retImpl.setSender(ProcessUtils.getUserNameById(userId));
        retImpl.setSendTime(new Date());
        // The receiver is placed one node ahead of this impl before the task issues it.
        retImpl.setCurrentNodeIdx(this.currentNodeIdx + 1);
        //创建新节点下去
        tempTask.issueTask(retImpl);
    }

    /**
     * 获取节点下某个人的名称
     *
     * @param operateJSON
     * @return
     * @throws JSONException
     */
    private String getNodeOperatorFromCompleteState(String operateJSON) throws JSONException {
        // Returns the last operator name met across all report maps, e.g. {"r1":{"a":0,"b":0}}
        // gives "b"; no names give "".
        JSONObject json = new JSONObject(operateJSON);
        Iterator it = json.keys();
        String name = "";
        while (it.hasNext()) {
            JSONObject reportOperators = json.getJSONObject(it.next().toString());
            Iterator operatorKeys = reportOperators.keys();
            while (operatorKeys.hasNext()) {
                name = Utils.objectToString(operatorKeys.next());
            }
        }
        return name;
    }

    /**
     * 关联操作者未完成的情况下，如果全部执行完成，则向下级节点流转填报任务
     *
     * @param tempTask
     * @param index
     * @param size
     * @param impl
     * @param userId
     * @param nextID
     * @return
     * @throws Exception
     */
    private ProcessTaskImpl notAllCompleteTaskToNext(ProcessTask tempTask, int index, int size, ProcessTaskImpl impl, long userId, String nextID) throws Exception {
        // This impl is deleted only on the last next impl; its in-memory fields stay readable, and
        // taskToIssue still copies route, ids and notes from them.
        if (index == size - 1) {
            ProcessTaskImplDAO.getInstance().delete(this);
            this.clear();
        }
        ProcessTaskImpl retImpl = impl;
        taskToIssue(tempTask, retImpl, userId, nextID);
        return retImpl;
    }

    /**
     * 判断此节点是否全部完成
     *
     * @return
     * @throws Exception
     */
    private boolean isCompleted() throws Exception {
        // Keeps scanning after a 0 flag, but answers like checkAllComplete: false if any flag is
        // 0, true for an empty state.
        boolean flag = true;
        String compelete = this.getCompleteState();
        JSONObject json = new JSONObject(compelete);
        for (Iterator it = json.keys(); it.hasNext(); ) {
            JSONObject obj = json.getJSONObject(Utils.objectToString(it.next()));
            for (Iterator it1 = obj.keys(); it1.hasNext(); ) {
                if (obj.getInt(Utils.objectToString(it1.next())) == NOT_COMPLETE) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 数据源操作权限的填报任务的完成流转
     *
     * @param tempTask
     * @param impl
     * @param operatorTempJson
     * @param userId
     * @param nextID
     * @return
     * @throws Exception
     */
    private ProcessTaskImpl dataSourceTaskToNext(ProcessTask tempTask, ProcessTaskImpl impl, JSONObject operatorTempJson, long userId, String nextID) throws Exception {
        // nodeToNext has already stripped shared keys from operatorTempJson; nothing moves unless
        // the current user's name remains in it.
        ProcessTaskImpl retImpl = this;
        // 当前用户
        String operatorName = ProcessUtils.getUserNameById(userId);
        if (operatorTempJson.length() == 0 || !operatorTempJson.has(operatorName)) {
            return retImpl;
        } else {
            boolean compelete = true;
            List list = new ArrayList();
            for (Iterator iterator = operatorTempJson.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();

                List operatorImpls = null;

                // Keys containing the role delimiter are looked up as roles, others as user names.
                if (ReportDelimiter.containsRoleDelimiter(key)) {
                    operatorImpls = tempTask.getProcessTaskImplByRole(key, currentNodeIdx);
                } else {
                    operatorImpls = tempTask.getProcessTaskImplByUsername(key, currentNodeIdx);
                }

                for (int i = 0; i < operatorImpls.size(); i++) {
                    // A missing record blocks the move only in need-all mode with several
                    // operators; otherwise it is ignored.
                    if (operatorImpls.get(i) == null) {
                        if (needAllComplete && getOperatorNumFromNodeIdx(this.getCurrentNodeIdx()) > 1) {
                            compelete = false;
                            break;
                        }
                    } else {
                        list.add(operatorImpls.get(i));
                    }
                }
            }
            if (compelete) {
                // All collected records are deleted, and with isDataSouce set every note of every
                // record is kept.
                deleteTaskImpl(list, true, true);

                retImpl = impl;
                // The receiving impl keeps the stripped operator map.
                impl.setOperateJSON(operatorTempJson.toString());
                taskToIssue(tempTask, retImpl, userId, nextID);
            }
        }

        return retImpl;
    }

    /**
     * 删除任务
     *
     * @param list
     * @param isDeleteImpl
     * @param isDataSouce
     * @throws Exception
     */
    private void deleteTaskImpl(List list, boolean isDeleteImpl, boolean isDataSouce) throws Exception {
        //合并多个人的流程树  合并note
        JSONArray note = new JSONArray();
        // Merges notes from all records into this impl's note and copies the route of the record
        // with the highest route index, the first one on a tie. For route indexes 1, 3, 3 the
        // route comes from the second record.
        int maxRoutePoint = 0, pos = 0;
        ProcessTaskImpl impl = null;
        for (int index = 0, size = list.size(); index < size; index++) {
            impl = (ProcessTaskImpl) list.get(index);
            String temp = impl.getNote();
            int routePoint = impl.getCurrentRouteIdx();
            if (routePoint > maxRoutePoint) {
                maxRoutePoint = routePoint;
                pos = index;
            }

            JSONArray addNote = null;
            if (temp == null) {
                addNote = new JSONArray();
            } else {
                addNote = new JSONArray(temp);
            }

            for (int i = 0; i < addNote.length(); i++) {
                JSONObject addjson = addNote.getJSONObject(i);
                // From the second record on, outside data-source mode, notes for nodes below that
                // record's route index are dropped: with route index 3, a note for node 1 is
                // skipped.
                if (addjson.getInt("nodeIdx") < routePoint && index != 0 && !isDataSouce) {
                    continue;
                } else {
                    note.put(addjson);
                }
            }

            // Records are deleted and cleared only when isDeleteImpl is set; otherwise they are
            // merged and kept.
            if (isDeleteImpl) {
                ProcessTaskImplDAO.getInstance().delete(impl);
                impl.clear();
            }
        }
        this.setNote(note.toString());
        if (list.size() > pos) {
            this.setNodeRoute(((ProcessTaskImpl) list.get(pos)).getNodeRoute());
        }
    }

    /**
     * 更新发送人信息
     *
     * @param uid
     */
    private void updateSendInfo(long uid) {
        //更新成本人信息
        this.senderId = uid;

        // Called at each move, so sender and sendTime name the user who acted last;
        // startAlertSchedule measures its delay from sendTime.
        this.sender = ProcessUtils.getUserNameById(uid);
        this.sendTime = new Date();
    }


    /**
     * 关闭任务
     */
    public void taskClose(long uid) throws Exception {
        // The public close always validates the user first.
        taskClose(uid, true);
    }

    /**
     * 关闭任务
     */
    private void taskClose(long uid, boolean need) throws Exception {
        if (need) {
            //判断是否可以操作此任务
            this.checkValidBeforeMove(uid, -1);
        }
        updateSendInfo(uid);
        // State 4 is what isClosed tests.
        setState(4);
        ProcessTaskImplDAO.getInstance().saveOrUpdate(this);
        // Saving comes before alerts and reminds are cleared and timers cancelled.
        fireTaskClose();
    }


    /**
     * @param uid    操作用户ID
     * @param childTaskId 分配出去的子任务ID
     * @throws Exception 分配任务
     */
    public void taskDistribute(long uid, long childTaskId) throws Exception {
        // Only an outstanding undertaker may distribute. Each call appends one {nodeIdx, userId,
        // taskId} tag, repeats included, and updates only the son-task column.
        this.checkValidBeforeOperate(uid);
        JSONArray sonTaskArray;
        if (this.sonTaskId == null) {
            sonTaskArray = new JSONArray();
        } else {
            sonTaskArray = new JSONArray(this.sonTaskId);
        }
        JSONObject sonTag = new JSONObject();
        sonTag.put(SON_TAG_NODE_IDX, currentNodeIdx);
        sonTag.put(SON_TAG_USER_ID, uid);
        sonTag.put(SON_TAG_ID, childTaskId);
        sonTaskArray.put(sonTag);
        this.sonTaskId = sonTaskArray.toString();
        ProcessTaskImplDAO.getInstance().updateSonTask(this.id, this.sonTaskId);
    }

    /**
     * 执行暂存
     *
     * @param uid
     * @param sessionId
     * @throws Exception
     */
    public void taskStash(long uid, String sessionId) throws Exception {
        // The stash is keyed by user, impl id and the session's book path, with content from
        // createStashData.
        this.checkValidBeforeOperate(uid);

        ReportSessionIDInfor infor = (ReportSessionIDInfor) SessionDealWith.getSessionIDInfor(sessionId);
        StashDataDAO.getInstance().saveOrUpdate(uid, this.id, infor.getBookPath(), createStashData(infor));

    }

    /**
     * The entries of a write session, as a task's stash and a write page's stash keep them: per sheet
     * {cvs, irs, drs, cvst, rs}, read back by WB.importStashData.
     */
    public static String createStashData(ReportSessionIDInfor infor) throws Exception {
        JSONArray contentArray = new JSONArray();

        // Sheet count comes from the session, and the workbook it shows is read sheet by sheet.
        WriteWorkBook wb = (WriteWorkBook) infor.getWorkBook2Show();
        int sheetCount = infor.getReportCount();
        for (int i = 0; i < sheetCount; i++) {
            JSONObject contentObj = new JSONObject();
            JSONArray irsArray = new JSONArray();
            JSONArray drsArray = new JSONArray();
            JSONObject cvstObj = new JSONObject();
            WriteECReport wbrt = (WriteECReport) wb.getWriteReport(i);
            PageContext pc = ((CalculatableResWorkSheet) wbrt).getSE();

            Iterator ie = wbrt.cellIterator();

            // 查找插入行
            BCE_WRITE bce;
            Object value;
            ColumnRow cr;
            while (ie.hasNext()) {
                CellElement ce = (CellElement) ie.next();
                // Only write-cell elements are stashed.
                if (!(ce instanceof BCE_WRITE)) {
                    continue;
                }
                bce = (BCE_WRITE) ce;
                cr = ColumnRow.valueOf(ce.getColumn(), ce.getRow());
                value = ce.getValue();
                // A formula cell stores its computed result, and cvst flags that position.
                if (value instanceof ResultFormula) {
                    value = ((ResultFormula) value).getResult();
                    cvstObj.put(cr.toString(), true);
                }
                Style style = ce.getStyle();
                // The value is turned to text with the cell's own format.
                contentObj.put(cr.toString(), Style.valueToText(value, style.getFormat()));
                // Inserted and deleted rows are recorded once per row. A cell whose row is not
                // past the last inserted row is skipped, so irs stays ascending; so is a deleted
                // row already recorded.
                if (irsArray.length() > 0 && ce.getRow() <= irsArray.getInt(irsArray.length() - 1)) {

                } else {
                    if (bce.isNewInsert()) {
                        irsArray.put(ce.getRow());
                    }
                    if (bce.isDel() && (drsArray.length() == 0 || ce.getRow() > drsArray.getInt(drsArray.length() - 1))) {
                        drsArray.put(ce.getRow());
                    }
                }

            }
            // Per-sheet stash layout: cvs holds cell texts, irs inserted rows, drs deleted rows,
            // cvst formula flags, and rs the template row of each row.
            JSONObject obj = new JSONObject();
            obj.put("cvs", contentObj);
            obj.put("irs", irsArray);
            obj.put("drs", drsArray);
            obj.put("cvst", cvstObj);
            obj.put("rs", pc.getBoxCase().getRowIndexes());

            contentArray.put(obj);
        }
        return contentArray.toString();
    }

    /**
     * 下发任务
     * 动作传递
     */
    public void taskPass(long uid, String nextID, int nodeIdx) throws Exception {
        // Passing moves the task on with state 2 for the receiver.
        this.checkValidBeforeMove(uid, nodeIdx);
        taskForward(uid, nextID, 2);
    }

    /**
     * 填报任务
     *
     * @throws Exception
     */
    public void taskReport(long uid, String nextID, int nodeIdx) throws Exception {
        // Reporting moves the task on and lets the receiving node's authority choose the state.
        this.checkValidBeforeMove(uid, nodeIdx);
        this.taskForward(uid, nextID, -1);
    }

    /**
     * 判断是否可以执行分配任务、补录任务
     *
     * @param uid
     * @return
     * @throws Exception
     */
    private void checkValidBeforeOperate(long uid) throws Exception {
        // Fails with "no property" unless uid is among the current outstanding undertakers.
        if (!ArrayUtils.contains(this.getCurrentUnderTakerIds(), uid)) {
            throw new Exception("no property");
        }
    }

    /**
     * 检查该节点是否还由<code>userId</code>的用户执行
     *
     * @param userId
     * @return
     */
    public void checkValidBeforeMove(long userId) throws Exception {
        this.checkValidBeforeMove(userId, -1);
    }

    /**
     * 检查该节点是否还由<code>userId</code>的用户执行
     *
     * @param userId
     * @return
     */
    public void checkValidBeforeMove(long userId, int nodeIdx) throws Exception {
        // A nodeIdx of -1 skips the position checks. With the task at node 2, nodeIdx 3 fails as
        // "invalid node", 1 as "completed node", and 2 goes on to the undertaker and child-task
        // checks.
        if (nodeIdx >= 0 && nodeIdx > currentNodeIdx) {
            throw new Exception("invalid node");
        }
        if (nodeIdx >= 0 && nodeIdx < currentNodeIdx) {
            throw new Exception("completed node");
        }
        if (!this.isUnderTakeBy(userId)) {
            throw new Exception(Inter.getLocText("FR-Engine_RP_NO_Privilege"));
        }
        if (!this.sonTaskComplete(userId)) {
            throw new Exception(Inter.getLocText("FR-Engine_RP_Son_Task_Not_Complete"));
        }
    }


    /**
     * 是否关联子任务全部关闭
     *
     * @return
     */
    private boolean sonTaskComplete(long userId) {
        // Only tags placed at the current node by this user count. Each such child task must
        // report isIssueOver and have every impl closed; a child task that is not found is
        // ignored, and a parse error is logged and reported as complete.
        if (this.sonTaskId == null) {
            return true;
        }
        try {
            JSONArray sonTask = new JSONArray(this.sonTaskId);
            for (int i = 0; i < sonTask.length(); i++) {
                JSONObject sonTag = sonTask.getJSONObject(i);
                //只要是当前节点当前操作人员分发的就计算
                if (sonTag.getInt(SON_TAG_NODE_IDX) != this.currentNodeIdx || sonTag.getInt(SON_TAG_USER_ID) != userId) {
                    continue;
                }
                long sonNodeId = sonTag.getLong(SON_TAG_ID);
                long taskID = ProcessUtils.getTreatedTaskId(sonNodeId);
                ProcessTask task = ProcessTaskDAO.getInstance().findByID(taskID);
                if (task != null) {
                    if (!task.isIssueOver()) {
                        return false;
                    }
                    List children = task.getAllTaskImpl();
                    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
                        ProcessTaskImpl impl = (ProcessTaskImpl) iterator.next();
                        if (!impl.isClosed()) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
        return true;
    }

    /**
     * 更新节点路线
     *
     * @param uid
     * @param routeID
     * @param nodeIdx
     * @param newOperator
     */
    private void fireNodeChange(long uid, String routeID, int nodeIdx, String newOperator) {
        // The route's last step is kept, replaced or followed by a new one. Example: [0] with node
        // 1 by "a" gives [0,{"1":"a"}]; then node 1 by "b" replaces the last step with {"1":"b"},
        // and node 2 appends a step. A parse failure leaves the route unchanged.
        try {
            JSONArray array = new JSONArray(this.nodeRoute);
            if (array.length() > 0 && array.get(array.length() - 1) instanceof JSONObject) {
                int index = array.length() - 1;

                JSONObject obj = array.getJSONObject(index);
                int oldIdx = getNodeIdxFromNode(obj);
                //路线改变
                if (oldIdx != nodeIdx) {
                    addRouteNode(array, nodeIdx, newOperator);
                } else {
                    //路线没改变但是节点名字不一样
                    updateRouteNode(obj, oldIdx, newOperator, array, index);
                }
            } else {
                addRouteNode(array, nodeIdx, newOperator);
            }
            this.nodeRoute = array.toString();
        } catch (Exception e) {

        }
        //判断是否更新taskId
        if (isNeedUpdateTaskId()) {
            // When the workflow's first node does not need all operators, the task id is rebuilt
            // from the new route.
            this.setTaskId(updateTaskId(this.nodeRoute));
        }
        try {
            // Stash data for this user, impl and route id is deleted; failures are ignored.
            StashDataDAO.getInstance().delete(uid, this.id, routeID);
        } catch (Exception e) {

        }
        //重置提醒
        updateAlerted(false);
        // The alert flag is cleared and persisted, then the alert timer is restarted for the new
        // position.
        startAlertSchedule();
    }

    private boolean isNeedUpdateTaskId() {
        // Checks the first node of the workflow, not the current one; a lookup failure is logged
        // and gives false.
        try {
            String[] pids = ReportProcessDAO.getInstance().findByID(this.processId).getNodesArr();
            ProcessNode procesNode = ProcessNodeDAO.getInstance().findByID(ProcessUtils.getIdFromStr(pids[0]));
            return !procesNode.isNeedAllComplete();
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage());
        }
        return false;
    }

    /**
     * Builds the new task id as text and parses it as a long. The treated task id comes first.
     * Once the route has more than one entry, ProcessUtils.FLAG ("123456789") and the user id of the
     * route's first (index 0) entry are appended. For example, treated id 42 and first user 7 give
     * "42" + "123456789" + "7" = 421234567897. A long enough result overflows long and
     * Long.parseLong throws NumberFormatException, which this method does not catch.
     */
    private long updateTaskId(String routeString) {
        // If the route cannot be parsed the error is logged and the treated id alone is parsed.
        String newTaskId = String.valueOf(ProcessUtils.getTreatedTaskId(this.getTaskId()));
        try {
            JSONArray nodeJson = new JSONArray(routeString);
            if (nodeJson.length() > 1) {
                String startID = String.valueOf(ProcessUtils.getUserIdFromStr(nodeJson.getJSONObject(0).optString(String.valueOf(0))));
                newTaskId = newTaskId + ProcessUtils.FLAG + startID;
            }
        } catch (JSONException e) {
            FRLogger.getLogger().error(e.getMessage());
        }
        return Long.parseLong(newTaskId);
    }


    /**
     * 增加节点
     *
     * @param array
     * @param nodeIdx
     * @param author
     */
    private void addRouteNode(JSONArray array, int nodeIdx, String author) {
        // Appends a one-key object mapping the node index as text to the operator.
        JSONObject nodeObject = new JSONObject();
        try {
            nodeObject.put(String.valueOf(nodeIdx), author);
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage());
        }
        array.put(nodeObject);
    }

    private void updateRouteNode(JSONObject obj, int nodeIdx, String author, JSONArray array, int index) throws JSONException {
        // Replaces only when the operator differs; since index is the last element, removing and
        // appending keeps its position.
        if (!ComparatorUtils.equals(obj.getString(String.valueOf(nodeIdx)), author)) {
            array.remove(index);
            JSONObject o = new JSONObject();
            o.put(String.valueOf(nodeIdx), author);
            array.put(o);
        }
    }

    /**
     * 关闭任务，所有提醒都要去除
     */
    private void fireTaskClose() {
        // Scans every stored alert and remind and deletes those whose taskImplId is this id. A
        // failed delete is logged and the scan continues, and the timers are cancelled even if the
        // scan fails.
        try {
            java.util.List alerts = AlertToastDAO.getInstance().findAll();
            for (Iterator iterator = alerts.iterator(); iterator.hasNext(); ) {
                AlertToast alert = (AlertToast) iterator.next();
                if (alert.getTaskImplId() == id) {
                    try {
                        AlertToastDAO.getInstance().deleteByID(alert.getId());
                    } catch (Exception e) {
                        FRContext.getLogger().error("error on delete alert");
                    }
                }
            }

            java.util.List reminds = RemindToastDAO.getInstance().findAll();
            for (Iterator iterator = reminds.iterator(); iterator.hasNext(); ) {
                RemindToast remind = (RemindToast) iterator.next();
                if (remind.getTaskImplId() == id) {
                    try {
                        RemindToastDAO.getInstance().deleteByID(remind.getId());
                    } catch (Exception e) {
                        FRContext.getLogger().error("error on delete remind");
                    }
                }
            }

        } catch (Exception e) {
            FRContext.getLogger().error("error on clear toast");
        }
        if (overTimer != null) {
            overTimer.cancel();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
        }
    }

    /**
     * 开启超时计时器
     */
    public void startOverTimeSchedule() {
        // No deadline means no timer, a past deadline marks the task overdue at once, and
        // otherwise a timer fires at the deadline.
        try {
            initProcessTask();
            final Date date = this.deadLine;
            if (date == null) {
                return;
            }
            if (date.before(new Date())) {
                dealTaskOverTime();
                return;
            }

            //定点提醒
            overTimer = new Timer();
            overTimer.schedule(new TimerTask() {
                public void run() {
                    dealTaskOverTime();
                }
            }, date);
        } catch (Exception e) {
            FRContext.getLogger().error("error on overTimeSchedule");
        }
    }

    /**
     * 处理超时的时候
     */
    private void dealTaskOverTime() {
        // State 5 is set in memory, then written to the state column; a failed write is ignored.
        try {
            this.state = 5;
            ProcessTaskImplDAO.getInstance().updateState(this.id, this.state);
        } catch (Exception e) {

        }

    }


    /**
     * 处理发送的提醒任务
     *
     * @param alertControl
     */
    private void dealTaskAlert(AlertControl alertControl) {
        // For each outstanding user the alert settings decide the action: email, toast, or both
        // when isAll. After the loop the alerted flag is set and persisted.
        try {
            long[] uids = getCurrentUnderTakerIds();
            for (int i = 0; i < uids.length; i++) {
                final long uid = uids[i];
                if (alertControl.isEmail() || alertControl.isAll()) {
                    final String to = ProcessUtils.getUserEmail(uid);
                    final String title = getName();
                    final String context = getName() + Inter.getLocText("FR-Engine_RP_Have_Come_To_You_For") + alertControl.getTimeString() + "," + Inter.getLocText("FR-Engine_RP_Deal_With_It_As_Soon_As_Possible");

                    // Each email is sent on its own thread with failures ignored, so the loop goes
                    // on without waiting.
                    new Thread() {
                        public void run() {
                            try {
                                ConfigManager.getProviderInstance().getEmailManager().send(to, title, context);

                            } catch (Exception e) {

                            }
                        }
                    }.start();

                }
                if (alertControl.isToast() || alertControl.isAll()) {

                    // The toast carries the user's report path from getUserReportPath, and
                    // ProcessManager.checkAlert is then called for the user.
                    AlertToast alert = new AlertToast(id, taskId, uid, ProcessUtils.getUserNameById(uid), getName(), getUserReportPath(uid));

                    AlertToastDAO.getInstance().save(alert);

                    ProcessManager.checkAlert(uid);
                }
            }
            updateAlerted(true);

        } catch (Exception e) {
            FRContext.getLogger().error("error on create alert");
        }
    }

    public void startAlertSchedule() {
        try {
            // Uses the alert settings of the current node, found by its id in the workflow's node
            // list.
            this.initReportProcess();
            long nodeID = ProcessUtils.getIdFromStr(process.getNodesArr()[currentNodeIdx]);
            String alertControlStr = ProcessNodeDAO.getInstance().findByID(nodeID).getAlertControl();
            // Any pending alert timer is cancelled first, even when the new node has no alert.
            if (this.alertTimer != null) {
                this.alertTimer.cancel();
            }
            if (alertControlStr == null) {
                return;
            }

            final AlertControl alertControl = new AlertControl(alertControlStr);
            if (!alertControl.isValid()) {
                return;
            }

            //计算提醒时间
            Calendar cal = Calendar.getInstance();
            // The alert time is sendTime plus the configured delay: sent at 10:00 with a two-hour
            // delay gives 12:00.
            cal.setTimeInMillis(this.sendTime.getTime() + alertControl.getTimeMil());

            Date alertDate = cal.getTime();
            // A future alert time is scheduled; a past one fires now unless alerted is already
            // true, so at 13:00 in that example an unsent alert goes out at once.
            if (alertDate.after(new Date())) {
                //定点提醒
                alertTimer = new Timer();
                alertTimer.schedule(new TimerTask() {
                    public void run() {
                        dealTaskAlert(alertControl);
                    }
                }, alertDate);
            } else {

                if (this.alerted) {
                    return;
                }
                dealTaskAlert(alertControl);

            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on alertSchedule");
        }
    }

    private void makeRemind() {
        // Reminders come from the task's remind settings and go only to the current outstanding
        // undertakers, by email, toast or both.
        String remindStr = task.getRemindControl();
        if (remindStr == null) {
            return;
        }
        try {
            RemindControl rc = new RemindControl(remindStr);
            long[] uids = this.getCurrentUnderTakerIds();
            if (rc.isUseEmail()) {
                this.makeEmailRemind(rc, uids);
            }
            if (rc.isUseToast()) {
                this.makeToastRemind(rc, uids);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on make remind");
        }
    }

    /**
     * 发送提醒邮件
     *
     * @param rc
     * @param uids
     * @throws Exception
     */
    private void makeEmailRemind(RemindControl rc, long[] uids) throws Exception {
        // Each target is first passed through ProcessUtils.getUserIdFromStr. Text made only of
        // digits and the report delimiter is expanded to user ids and mailed to those that are
        // outstanding undertakers; other text is used as an address only when it contains "@".
        EmailManager email = ConfigManager.getProviderInstance().getEmailManager();
        JSONArray to = new JSONArray(rc.getEmail_to());
        String title = rc.getEmail_title();
        String context = rc.getEmail_context();
        for (int i = 0; i < to.length(); i++) {
            Object id = ProcessUtils.getUserIdFromStr(to.getString(i));
            // id可能是非数字字符串，也属可能是数字字符串，也可能是角色组合
            if (String.valueOf(id).matches("[\\d" + ReportDelimiter.getDelimiter() + "]+")) {
                long[] ids = ProcessOperator.getAllUserId(String.valueOf(id));
                for (int j = 0; j < ids.length; j++) {
                    long ID = ids[j];
                    if (ArrayUtils.contains(uids, ID)) {
                        email.send(ProcessUtils.getUserEmail(ids[j]), title, context);
                    }
                }

            } else {
                if (String.valueOf(id).contains("@")) {
                    email.send(String.valueOf(id), title, context);
                }
            }
        }
    }

    /**
     * 发送提醒消息
     *
     * @param rc
     * @param uids
     * @throws Exception
     */
    private void makeToastRemind(RemindControl rc, long[] uids) throws Exception {
        // Targets that are not outstanding undertakers get no toast.
        JSONArray to = new JSONArray(rc.getToast_to());
        int length = to.length();
        for (int i = 0; i < length; i++) {
            long uid = ProcessUtils.getUserIdFromStr(to.getString(i));
            if (ArrayUtils.contains(uids, uid)) {
                RemindToast remindToast = new RemindToast(id, taskId, uid, ProcessUtils.getUserNameById(uid), rc.getToast_context(), getUserReportPath(uid));
                RemindToastDAO.getInstance().save(remindToast);
                ProcessManager.checkRemind(uid);
            }
        }
    }

    /**
     * Runs when the impl is issued: reminders, offline report mail, then the alert and deadline
     * timers.
     */
    public void onIssue() {
        makeRemind();
        checkAndSendOfflineEmail(RequestHolder.request.get(), RequestHolder.response.get());
        startAlertSchedule();
        startOverTimeSchedule();
    }

    /**
     * Restarts only the timers; reminders and offline mail are not repeated.
     */
    public void onResume() {
        startOverTimeSchedule();
        startAlertSchedule();
    }

    public boolean isClosed() {
        return this.state == 4;
    }

    /*
     * 判断是否是最后一个节点
     */
    private boolean isLastNode() {
        // True once the index reaches the last node: with three nodes, index 2 gives true and 1
        // gives false.
        initReportProcess();
        return !(currentNodeIdx < process.getNodeCount() - 1);
    }

    private void initProcessTask() {
        // Loads the task only when missing, by the treated task id; a failure is logged and task
        // stays null.
        try {
            if (task == null) {
                long treatedTaskID = ProcessUtils.getTreatedTaskId(this.taskId);
                this.task = ProcessTaskDAO.getInstance().findByID(treatedTaskID);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on init task");
        }
    }

    private void initReportProcess() {
        try {
            // Loads the workflow only when missing; a failure is logged and process stays null.
            if (process == null) {
                process = ReportProcessDAO.getInstance().findByID(processId);
            }
        } catch (Exception e) {
            FRContext.getLogger().error("error on init process");
        }
    }

    private void updateAlerted(boolean alerted) {
        // The field changes first; a failed write is logged and the in-memory flag keeps the new
        // value.
        this.alerted = alerted;
        try {
            ProcessTaskImplDAO.getInstance().updateAlerted(this.id, this.alerted);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    public List<ProcessTask> getAllSonTask() {
        List<ProcessTask> taskList = new ArrayList<ProcessTask>();

        if (this.sonTaskId == null) {
            return taskList;
        }

        try {
            // One lookup per son tag by its treated task id. No tags give an empty list, and a
            // parse or lookup error is logged and ends the loop, returning the tasks found so far.
            JSONArray sonAllID = new JSONArray(this.sonTaskId);
            for (int i = 0; i < sonAllID.length(); i++) {
                JSONObject sonTaskObj = sonAllID.getJSONObject(i);
                long treatedTaskID = ProcessUtils.getTreatedTaskId(sonTaskObj.getLong(SON_TAG_ID));
                taskList.add(ProcessTaskDAO.getInstance().findByID(treatedTaskID));
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }

        return taskList;

    }

    public void clear() {
        // Removes the impl from ProcessManager and from the table, then its alerts and reminds by
        // taskImplId; errors are logged and the method goes on to the child tasks.
        ProcessManager.removeTask(this.id);
        try {
            ProcessTaskImplDAO.getInstance().deleteByID(this.id);
            //清空关联的alert和remind
            java.util.List list = AlertToastDAO.getInstance().listByFieldValue("taskImplId", this.id);
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                SystemToast alert = (SystemToast) iterator.next();
                AlertToastDAO.getInstance().deleteByID(alert.getId());
            }
            java.util.List remindList = RemindToastDAO.getInstance().listByFieldValue("taskImplId", this.id);
            for (Iterator iterator = remindList.iterator(); iterator.hasNext(); ) {
                SystemToast remind = (SystemToast) iterator.next();
                RemindToastDAO.getInstance().deleteByID(remind.getId());
            }


        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
        if (this.sonTaskId == null) {
            return;
        }
        // Each child task listed in sonTaskId is cleared as well.
        List<ProcessTask> taskList = getAllSonTask();
        for (ProcessTask sonTask : taskList) {
            sonTask.clear();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        Object obj = super.clone();
        return obj;
    }

    /**
     * 以当前日期为基准，按时间类型（天、周、月）进行向后偏移
     *
     * @param dateCount
     * @param typeString
     * @return
     */
    private Date getDeadLineDate(int dateCount, String typeString) {
        // Counts from now: 2 with "w" gives 14 days ahead and 1 with "m" one calendar month; -1
        // gives null, and an unknown type gives the current time.
        if (dateCount == -1) {
            return null;
        }
        Date dt = new Date();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        if (ComparatorUtils.equals(typeString, "d")) {
            rightNow.add(Calendar.DATE, dateCount);
        } else if (ComparatorUtils.equals(typeString, "w")) {
            rightNow.add(Calendar.DATE, WEEKDAY * dateCount);
        } else if (ComparatorUtils.equals(typeString, "m")) {
            rightNow.add(Calendar.MONTH, dateCount);
        }
        return rightNow.getTime();
    }

}
