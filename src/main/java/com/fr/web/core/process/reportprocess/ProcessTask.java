/*
 * Models a report-process task: a named job tied to one process, built from arguments or JSON,
 * stored through TABLE_MAPPER and turned back into JSON for display. issue() reads the process's
 * node list and the first node's report control. It then either builds per-sheet completion states
 * or, for a single sheet, creates one ProcessTaskImpl per operator and saves and registers each
 * through issueTask. Lookups by user or by role scan the completion-state JSON of every impl of
 * this task. Resuming, ending issuing and clearing act through ProcessManager and the DAOs on
 * whatever id holds, which is -1 until a saved id is set.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.base.Utils;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.general.ComparatorUtils;
import com.fr.general.DateUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ProcessTask  implements ProcessElement {
    public final static String PARENT_ID = "parentId";
    public final static String PROCESS_ID = "processId";
    public final static String ISSUE_CONTROL = "issueControl";
    public final static String DEADLINEDATE = "deadLineDate";
    public final static String DEADLINETYPE = "deadLineType";
    public final static String REMIND_CONTROL = "remindControl";
    public final static String ISSUE_OVER = "issueOver";
    /**
     * A creatorName equal to this value makes getCreatorId return -999 instead of looking the user
     * up.
     */
    public final static String ADMIN = "admin";
    /**
     * Upper bound for the random serial that issue() appends to each single-sheet impl's task id
     * to form its FR task id.
     */
    private final static int SERIAL_NUM = 99999;
    /**
     * Used as a threshold twice: a control array longer than this is multi-sheet and exactly this
     * long is single-sheet, and node indexes below it (only 0) count as the first node.
     */
    private final static int MIN_INDEX = 1;
    /**
     * -1 marks a task that has not been saved; issueTask and clear act on this value as stored.
     */
    private long id = -1;
    private String name;
    private long processId;
    private long parentId = -1;
    private long creatorId;
    private String creatorName;
    private Date createTime = new Date();

    //    任务的下发控制
    private String issueControl;

    //    任务截止日期
    private int deadLineDate;

    //    任务截止类型
    private String deadLineType;

    //    提醒控制
    private String remindControl;

    //    下发是否结束
    private boolean issueOver;

    /**
     * 表信息对应类
     */
    public static final ObjectTableMapper TABLE_MAPPER = new ObjectTableMapper(ProcessTask.class,
            new Table("FR_REPORT_PROCESS_TASK"),
            new FieldColumnMapper[]{
                    new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
                    new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(1024), false),
                    new CommonFieldColumnMapper("processId", Types.BIGINT, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("creatorId", Types.BIGINT, new ColumnSize(8), false),
                    new CommonFieldColumnMapper("issueControl", Types.VARCHAR, new ColumnSize(1024), true),
                    new CommonFieldColumnMapper("deadLineDate", Types.INTEGER, new ColumnSize(4), true),
                    new CommonFieldColumnMapper("deadLineType", Types.CHAR, new ColumnSize(1), true),
                    new CommonFieldColumnMapper("remindControl", Types.VARCHAR, new ColumnSize(255), true),
                    new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), false),
                    new CommonFieldColumnMapper("issueOver", Types.BOOLEAN, new ColumnSize(1), false),
                    new CommonFieldColumnMapper("parentId", Types.BIGINT, new ColumnSize(8), true),
                    new CommonFieldColumnMapper("creatorName", Types.VARCHAR, new ColumnSize(1024), false)
            });

    public ProcessTask() {
    }

    /**
     * 创建任务内容
     *
     * @param name  名称
     * @param creatorId 创建者id
     * @param creatorName 创建者名称
     * @param processId 流程id
     * @param parentId 父任务id
     * @param issueControl 节点下发范围
     * @param deadLineDate 截止日期
     * @param deadLineType 截止类型
     * @param remindControl 提醒控制
     */
    public ProcessTask(String name, long creatorId, String creatorName, long processId, long parentId,
                       String issueControl, int deadLineDate, String deadLineType, String remindControl) {
        this.name = name;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.processId = processId;
        this.parentId = parentId;
        this.issueControl = issueControl;
        this.deadLineDate = deadLineDate;
        this.deadLineType = deadLineType;
        this.remindControl = remindControl;
    }

    /**
     * Only the keys that parseJSON reads are taken from jo; id, parentId, creator and createTime
     * keep their field defaults.
     */
    public ProcessTask(JSONObject jo) {
        parseJSON(jo);
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public long getCreatorId() {
        // The result is derived from creatorName, not from the creatorId field set by the
        // constructor or setter; the admin name short-circuits to -999 before any user lookup.
        if(ComparatorUtils.equals(creatorName, ADMIN)) {
            return -999L;
        }
        return ProcessUtils.getUserIdFromStr(creatorName);
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getIssueControl() {
        return issueControl;
    }

    public void setIssueControl(String issueControl) {
        this.issueControl = issueControl;
    }

    public String getRemindControl() {
        return remindControl;
    }

    public void setRemindControl(String remindControl) {
        this.remindControl = remindControl;
    }

    public void setIssueOver(boolean issueOver) {
        this.issueOver = issueOver;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public boolean isIssueOver() {
        return issueOver;
    }

    public int getDeadLineDate() {
        return deadLineDate;
    }

    public void setDeadLineDate(int deadLineDate) {
        this.deadLineDate = deadLineDate;
    }

    public String getDeadLineType() {
        return deadLineType;
    }

    public void setDeadLineType(String deadLineType) {
        this.deadLineType = deadLineType;
    }



    /**
     * Builds the summary form; creatorId and department both come from getCreatorId, so they
     * reflect creatorName, and createTime is formatted as year-month-day hours:minutes:seconds.
     */
    public JSONObject createJSONObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", this.id);
        jo.put("name", this.name);
        jo.put("creatorId", this.getCreatorId());
        jo.put("creatorName", creatorName);
        jo.put("department", ProcessUtils.getUserDepartmentName(this.getCreatorId()));
        jo.put("createTime", DateUtils.getDate2Str("yyyy-MM-dd HH:mm:ss", this.createTime));
        return jo;
    }

    public JSONObject createDetailedJSONObject() throws Exception {
        JSONObject jo = this.createJSONObject();
        jo.put("issueControl", this.issueControl);
        jo.put("remindControl", this.remindControl);

        // -1 is treated as "no deadline" and left out; any other value, including the int default
        // 0, is written.
        if (this.deadLineDate != -1) {
            jo.put("deadLineDate", this.deadLineDate);
        }

        if (this.deadLineType != null) {
            jo.put("deadLineType", this.deadLineType);
        }

        // Failure to load or serialize the owning process is swallowed, so the result simply lacks
        // the "process" key.
        try {
            ReportProcess aProcess = ReportProcessDAO.getInstance().findByID(this.processId);
            if (aProcess != null) {
                jo.put("process", aProcess.createJSONObject());
            }
        } catch (Exception e) {
        }
        return jo;
    }

    /**
     * Fields are overwritten only for keys present in jo, so a partial object updates just those
     * fields; processId is read as an int and widened to long.
     */
    public void parseJSON(JSONObject jo) {
        // 创建任务时只有这几个字段需要初始化,若要添加此处特殊处理
        if (jo.has("name")) {
            this.name = jo.optString("name");
        }
        if (jo.has(ProcessTask.PROCESS_ID)) {
            this.processId = jo.optInt(ProcessTask.PROCESS_ID);
        }
        if (jo.has(ProcessTask.ISSUE_CONTROL)) {
            this.issueControl = jo.optString(ProcessTask.ISSUE_CONTROL);
        }
        if (jo.has(ProcessTask.DEADLINEDATE)) {
            this.deadLineDate = jo.optInt(ProcessTask.DEADLINEDATE);
        }

        if (jo.has(ProcessTask.DEADLINETYPE)) {
            this.deadLineType = jo.optString(ProcessTask.DEADLINETYPE);
        }

        if (jo.has(ProcessTask.REMIND_CONTROL)) {
            this.remindControl = jo.optString(ProcessTask.REMIND_CONTROL);
        }
    }

    /**
     * 根据任务创建者建立的任务，将任务下发给相应的操作者
     */
    public void issue() throws Exception {

        // The process is fetched by processId and dereferenced directly, so a missing process
        // makes issue() throw before anything is saved.
        ReportProcess process = ReportProcessDAO.getInstance().findByID(this.processId);
        String[] nodes = process.getNodesArr();
        int count = nodes.length;
        JSONArray group;
        JSONObject defaultJo = new JSONObject();
        group = new JSONArray();

        // With no nodes, issue() does nothing.
        if (count > 0) {
            // 获取首节点的下发控制信息
            String control = ProcessNodeDAO.getInstance().findByID(ProcessUtils.getIdFromStr(nodes[0]))
                    .getReportControl();
            // The first node's report control is a JSON array with one entry per sheet; its length
            // picks the multi-sheet or single-sheet path.
            JSONArray arr = new JSONArray(control);
            int len = arr.length();
            if (len > MIN_INDEX) {
                // 多表样
                ReportControl rc;
                //遍历一个分组下的其中一个类似分组的所有操作对象，将其 sheet样表路径，sheet 样表索引，
                // 操作对象uri以及操作对象的完成状态
                //保存在同一格式的对象中
                ProcessOperator po;
                for (int i = 0; i < len; i++) {
                    rc = new ReportControl(arr.getString(i));
                    po = rc.getOperator();
                    if (po != null) {
                        // Each sheet's completion state is merged into defaultJo and a layer entry
                        // is appended to group; all are placed at layer 0.
                        this.putCompleteState(group, po.getOperateJSON(), defaultJo, rc, po, len, 0);
                    }
                }
            } else if (len == MIN_INDEX) {
                // 单表样
                List<ProcessTaskImpl> impls = this.getAllProcessTaskImpl(0);
                // One random serial in the range 0 to 99998 is shared by all impls of this issue;
                // for example task id 712 with serial 345 yields FR task id 712345.
                long flag = (long)(Math.random() * SERIAL_NUM);
                for(ProcessTaskImpl impl : impls) {
                    impl.setFrTaskId(Long.parseLong(impl.getTaskId() + ""+flag));
                    // Each impl is saved and registered in turn, so a failure part-way leaves the
                    // earlier impls already issued.
                    this.issueTask(impl);
                }
            }
        }

    }

    /**
     * 获得fr任务的操作者
     */
    public ProcessOperator getAllProcessOperator(int index) throws Exception {
        // Reads only the first report control of the node at index; index must lie within the
        // process's node list.
        String[] nodes = ReportProcessDAO.getInstance().findByID(this.processId).getNodesArr();
        String control = ProcessNodeDAO.getInstance().findByID(ProcessUtils.getIdFromStr(nodes[index]))
                .getReportControl();
        JSONArray arr = new JSONArray(control);
        ReportControl rc = new ReportControl(arr.getString(0));
        return rc.getOperator();
    }

    /**
     * 将每个任务的参与人和完成情况记录下来
     * @param index 节点index
     * @return 每个操作者对应的TaskImpl
     */
    public List<ProcessTaskImpl> getAllProcessTaskImpl(int index) throws Exception {
        // Builds one unsaved impl per operator id of the node's first report control; nothing is
        // persisted here.
        String[] nodes = ReportProcessDAO.getInstance().findByID(this.processId).getNodesArr();
        ProcessNode pn = ProcessNodeDAO.getInstance().findByID(ProcessUtils.getIdFromStr(nodes[index]));
        String control = pn.getReportControl();
        JSONArray arr = new JSONArray(control);
        ReportControl rc = new ReportControl(arr.getString(0));
        List<ProcessTaskImpl> implList = new ArrayList<ProcessTaskImpl>();

        JSONObject operatorState, completeState, operateJson;
        ProcessOperator po = rc.getOperator();
        if (po != null) {
            String[] operatorIds = po.getIds();
            ProcessTaskImpl pti;
            for (int i = 0, l = operatorIds.length; i < l; i++) {
                operatorState = new JSONObject();
                completeState = new JSONObject();
                operateJson = po.getOperateJSON();
                boolean isAllComplete = pn.isNeedAllComplete();
                // An operator without an entry in the operate JSON gets an empty object as its
                // control string.
                String cs = "{}";
                if (operateJson.has(operatorIds[i])) {
                    cs = operateJson.getJSONObject(operatorIds[i]).toString();
                }
                // Every operator starts as NOT_COMPLETE under the report path, giving for example
                // {"a.cpt":{"u1":NOT_COMPLETE}}.
                operatorState.put(operatorIds[i], ProcessTaskImpl.NOT_COMPLETE);
                completeState.put(rc.getReportPath(), operatorState);
                // Only for a node with exactly one operator that is not the first node: its
                // completion rule is taken from the previous node.
                if(operatorIds.length == 1 && index > 0) {
                    isAllComplete = ProcessNodeDAO.getInstance().
                            findByID(ProcessUtils.getIdFromStr(nodes[index - 1])).isNeedAllComplete();
                }
                // The two -1 arguments are passed as given; the impl's task id comes from this
                // task and may then be tagged for the first node.
                pti = new ProcessTaskImpl(this, cs, -1, -1, isAllComplete);
                this.dealFirtNodeTaskId(index, pti, isAllComplete, String.valueOf(ProcessUtils.getUserIdFromStr(operatorIds[i])));
                // The node route starts as a single-step array naming the operator, built by
                // rebuidNodeRoute.
                pti.setNodeRoute(rebuidNodeRoute(ProcessUtils.getUserNameById(operatorIds[i])).toString());
                pti.initCompleteState(completeState.toString());
                pti.setUseDataSource(po.isUseDataSource());
                implList.add(pti);
            }
        }
        return implList;
    }

    /**
     * 首节点且不需要全部完成时，给taskId加上标记
     * @param index 节点index
     * @param pti   TaskImpl的实现类
     * @param isAllComplete 是否全部完成
     * @param frName 用户id
     */
    private void dealFirtNodeTaskId(int index, ProcessTaskImpl pti, boolean isAllComplete, String frName) {
        // Only node index 0 qualifies, and only when the node does not require all operators to
        // complete.
        if(index < MIN_INDEX) {
            if(!isAllComplete) {
                String tid = String.valueOf(pti.getTaskId());
                // Tags the task id by appending ProcessUtils.FLAG and then the user id,
                // e.g. 7 and user 15 gives 712345678915. findTagedTaskImpl depends on this marker,
                // and a long user id can push the result past the long range, which throws.
                pti.setTaskId(Long.parseLong(tid + ProcessUtils.FLAG + frName));
            }
        }
    }

    /**
     * 重构节点流程图
     * @param name 用户名
     * @return 节点路径数组
     */
    private JSONArray rebuidNodeRoute(String name) {
        // Returns [{"0": name}]; if the put fails the error is logged and the array still holds
        // the empty object.
        JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put(String.valueOf(0), name);
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage());
        }
        array.put(obj);
        return array;
    }

    /**
     * 得到所有TaskImp
     * @param tId 任务id
     * @return 该任务下的TaskImpl
     */
    public List<ProcessTaskImpl> getAllProcessTaskImpl(long tId) throws Exception {
        // Distinct from the int overload: this queries stored impls whose taskId equals tId,
        // passing 0 as the DAO's third argument.
        return ProcessTaskImplDAO.getInstance().listByFieldValue(
                "taskId", tId, 0);
    }

    /**
     * 获得任务操作人的所有任务
     *
     * @param username
     */
    public List<ProcessTaskImpl> getProcessTaskImplByUsername(String username, int index) throws Exception {
        // Works on every impl of this task, including tagged ones found by getAllTaskImpl.
        List<ProcessTaskImpl> impls = getAllTaskImpl();
        List<ProcessTaskImpl> retImpl = new ArrayList<ProcessTaskImpl>();
        int cIndex;
        JSONObject completeState, reportState;
        Iterator reportKeys, operatorKeys;
        String refPathWithName;
        for (int i = 0; i < impls.size(); i++) {
            try {
                String cs = impls.get(i).getCompleteState();
                completeState = new JSONObject(cs);
                reportKeys = completeState.keys();
                //提取单文件的任务状态
                while (reportKeys.hasNext()) {
                    reportState = completeState.getJSONObject(Utils.objectToString(reportKeys.next()));
                    operatorKeys = reportState.keys();
                    //提取单文件下所有任务所有人的完成情况
                    while (operatorKeys.hasNext()) {
                        refPathWithName = Utils.objectToString(operatorKeys.next());
                        if (ComparatorUtils.equals(refPathWithName, username)) {
                            cIndex = impls.get(i).getCurrentNodeIdx();
                            // The loop only moves cIndex up to index and stops there; it leaves
                            // cIndex unchanged when it is already above index. So an impl at node
                            // 1 matches a request for index 3, and an impl at node 4 does not.
                            while (cIndex != index) {
                                if (cIndex < index) {
                                    cIndex = cIndex + 1;
                                } else {
                                    break;
                                }
                            }
                            if (cIndex == index) {
// 满足cIndex==index表示获取当前index下的所有impl
// 不满足的情况是(1)不是同类型的，跳过（2）不是当前至下一层激活的，跳过
                                impls.get(i).setCurrentNodeIdx(cIndex);
                                // A matching entry that is not COMPLETE still adds a null, so the
                                // list length counts matches while nulls mark unfinished ones.
                                retImpl.add(reportState.getInt(refPathWithName) == ProcessTaskImpl.COMPLETE ? impls.get(i) : null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed completion state for one impl is logged and skipped; the scan
                // continues with the next impl.
                FRContext.getLogger().error(e.getMessage());
            }

        }
        // An empty result becomes a single null, so callers never get an empty list.
        if (retImpl.isEmpty()) {
            retImpl.add(null);
        }
        return retImpl;
    }


    /**
     * 获得任务操作人的所有任务
     *
     * @param role
     */
    public List<ProcessTaskImpl> getProcessTaskImplByRole(String role, int index) {
        List<ProcessTaskImpl> impls = this.getAllTaskImpl();
        List<ProcessTaskImpl> retImpl = new ArrayList<ProcessTaskImpl>();

        JSONObject completeState, reportState;
        Iterator reportKeys, operatorKeys;
        String refPathWithName;
        for (int i = 0; i < impls.size(); i++) {
            try {
                String cs = impls.get(i).getCompleteState();
                completeState = new JSONObject(cs);
                reportKeys = completeState.keys();
                //提取单文件下所有任务状态(指文件提交审批任务)
                while (reportKeys.hasNext()) {
                    reportState = completeState.getJSONObject(Utils.objectToString(reportKeys.next()));
                    operatorKeys = reportState.keys();
                    //提取单文件下所有任务所有人的完成情况
                    while (operatorKeys.hasNext()) {
                        refPathWithName = Utils.objectToString(operatorKeys.next());
                        // Unlike the username lookup, the impl must sit exactly at node index, and
                        // its index is not changed.
                        if (ComparatorUtils.equals(refPathWithName, role)
                                && impls.get(i).getCurrentNodeIdx() == index) {

                            retImpl.add(reportState.getInt(refPathWithName) == ProcessTaskImpl.COMPLETE ? impls.get(i) : null);
                        }
                    }
                }
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage());
            }

        }
        if (retImpl.isEmpty()) {
            retImpl.add(null);
        }
        return retImpl;
    }

    public void issueTask(ProcessTaskImpl pti) throws Exception {
        long taskId;
        ProcessTaskImplDAO dao = ProcessTaskImplDAO.getInstance();
        // save returns the new row id; a negative value means the impl is neither registered nor
        // notified.
        taskId = dao.save(pti);
        if (taskId >= 0) {
            // The id is set before ProcessManager.addTask and onIssue so both see the saved impl's
            // id.
            pti.setId(taskId);
            ProcessManager.addTask(pti);
            pti.onIssue();
        }
    }

    /**
     * 造一个单文件下的完成状态json对象和它的任务控制对象
     * @param group  完成状态的数组，表名在单文件下可能有多张操作表对象
     * @param operateJson  完成状态json对象
     * @param json  对象集合，里面封装了每个文件操作表的完成状态json对象
     * @param pcInfo 操作表任务控制对象
     * @param pc 操作对象
     * @param arrLen  表样数量
     * @param count  层数
     * @throws Exception
     */
    private void putCompleteState(JSONArray group, JSONObject operateJson, JSONObject json, ReportControl pcInfo, ProcessOperator pc, int arrLen, int count) throws Exception {
        JSONObject completeState, completeState2, layerEntry;
        // Each key of operateJson holds a "##"-separated list of operator ids; one layer entry is
        // appended to group per key.
        Iterator it = operateJson.keys();
        while (it.hasNext()) {
            if (pcInfo == null) {
                return;
            }
            completeState = new JSONObject();
            completeState2 = new JSONObject();
            layerEntry = new JSONObject();
            //该处的operateJson应该是包含了该类下的所有的操作对象，在该对象中在取出每个操作对象明细
            String[] rest = operateJson.getString(Utils.objectToString(it.next())).split("##");

//            是否为多表样，多表样需要额外填充任务控制
            boolean isMulSheet = arrLen > 1;
//            多表样时沿用已有的完成状态
            if (json.has(pcInfo.getReportPath()) && isMulSheet) {
                // For multi-sheet controls a state already stored for the same report path is
                // extended instead of replaced, so operators from several keys accumulate.
                completeState = json.getJSONObject(pcInfo.getReportPath());
            }
//           把默认的完成状态组装起来
            String[] operatorIds = pc.getIds();
            // Only ids that are also operators of pc are marked; for example "u1##u9" with
            // operators [u1,u2] gives {"u1":NOT_COMPLETE}.
            for (int i = 0; i < rest.length; i++) {
                if (ArrayUtils.contains(operatorIds, rest[i])) {
                    completeState.put(rest[i], ProcessTaskImpl.NOT_COMPLETE);
                }
            }
 //      将该操作明细的完成状态保存在操作表中
            json.put(pcInfo.getReportPath(), completeState);
//       组装每一张操作表的单独完成状态
            completeState2.put(pcInfo.getReportPath(), completeState);
            // 以层数为key，多表样时保存全部完成状态，否则只保存当前操作表的
            layerEntry.put(String.valueOf(count), isMulSheet ? json : completeState2);
            group.put(layerEntry.toString());
        }
    }

    /**
     * 任务状态变更
     * onResume重启发生时
     */
    public void onResume() {
        // A task whose issuing has ended, or that has no issue control, is not re-issued.
        if (issueOver) {
            return;
        }
        if (this.issueControl == null) {
            return;
        }
        try {
            // The stored issue control is parsed again and this task is handed to IssueControl;
            // parse or issue failures are only logged.
            JSONObject js = new JSONObject(issueControl);
            IssueControl ic = new IssueControl(js);
            ic.issueTask(this);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }

    }

    /**
     * 使任务的下发结束
     */
    public void makeIssueOver() {
        // The in-memory flag is set first, so it stays true even if the database update below
        // fails and is only logged.
        this.issueOver = true;
        ProcessManager.clearIssue(id);
        try {
            ProcessTaskDAO.getInstance().updateIssueOver(id, true);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * 获得任务的所有ProcessTaskImpl
     *
     * @return 该任务的所有ProcessTaskImpl
     */
    public List<ProcessTaskImpl> getAllTaskImpl() {
        List<ProcessTaskImpl> retList = null;
        try {
            // The direct lookup uses the plain task id; only when it finds nothing are tagged ids
            // from first-node issuing searched, and any exception yields an empty list.
            retList = ProcessTaskImplDAO.getInstance().listByFieldValue("taskId", this.id);
            if(retList.isEmpty()) {
                this.findTagedTaskImpl(retList);
            }
        } catch (Exception e) {
            retList = new ArrayList<ProcessTaskImpl>();
        }
        return retList;
    }

    /**
     *  遍历所有taskid以123456789分割的id
     * @param retList 保存的集合
     */
    private void findTagedTaskImpl(List<ProcessTaskImpl> retList) throws Exception {
        // Loads every stored impl and filters in memory, so the cost grows with the whole table.
        List<ProcessTaskImpl> impl = ProcessTaskImplDAO.getInstance().findAll();
        int len = impl.size();
        for(int i = 0; i < len; i++) {
            ProcessTaskImpl cp = impl.get(i);
            long taskId = cp.getTaskId();
            // A plain substring search, so an untagged id that happens to contain FLAG is
            // still passed to getTreatedTaskId and kept if that result equals this task's id.
            if(String.valueOf(taskId).indexOf(ProcessUtils.FLAG) != -1 && ProcessUtils.getTreatedTaskId(taskId) == id) {
                retList.add(cp);
            }
        }
    }
    /**
     * 删除任务及相关的任务操作者
     */
    public void clear() {
        try {
            // Parsing issueControl or reading its onlyOnce value can throw; the catch then logs
            // the error and neither the task row nor its impls are deleted.
            Boolean isOnlyOnce = issueControl != null && new JSONObject(issueControl).getBoolean("onlyOnce");
            if (issueControl != null && !isOnlyOnce) {
                // Scheduled issuing is cleared only for controls not marked onlyOnce.
                ProcessManager.clearIssue(id);
            }
            ProcessTaskDAO.getInstance().deleteByID(id);
            // Impls are looked up after the task row is deleted; the lookup uses this.id, not the
            // row, so they are still found and each is cleared.
            List<ProcessTaskImpl> list = this.getAllTaskImpl();
            for (ProcessTaskImpl entry : list) {
                entry.clear();
            }

        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }
}
