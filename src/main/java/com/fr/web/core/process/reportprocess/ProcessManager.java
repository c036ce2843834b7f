/*
 * Keeps the runtime registry of report process task instances and their issue timers, and answers
 * the listing queries for process definitions, tasks and task instances. init restores state once:
 * it resumes tasks not yet fully issued, loads and resumes the instances matching the active state
 * filter into REPORT_PROCESS_TABLE, and registers the two message DAOs. Instances stay in that
 * static map until it grows past CACHE_TASK_LIMIT; after that caching is switched off, and lookups
 * and lock checks go to the database instead. Listing methods load rows through the DAOs, drop
 * rows by search word, date, department, operator and duplicate-task rules, sort them in memory
 * and write each one as a JSON object with flags such as isLocked or isTodo. The remaining helpers
 * write business and error log entries and map numeric states and authority flag strings to
 * localized names.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.base.platform.PlatformProvider;
import com.fr.base.platform.msg.MessageHelper;
import com.fr.general.ComparatorUtils;
import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.utils.ReportDelimiter;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.web.ServletContext;
import com.fr.stable.web.ServletContextAdapter;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.dao.AlertToastDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessLogDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.RemindToastDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * 流程管理器。
 *
 */
public class ProcessManager {
    //process管理列表
    public static Map<Long, ProcessTaskImpl> REPORT_PROCESS_TABLE = new HashMap<Long, ProcessTaskImpl>(64);

    /**
     * Holds one pending issue Timer per task id: registerIssue cancels the timer it replaces,
     * clearIssue cancels and removes it, and the servlet-stop listener cancels every entry still
     * registered.
     */
    private static Map<Long, Timer> ISSUE_TIMER_TABLE = new HashMap<Long, Timer>(64);

    //最近保存的缓存 大于该长度则不缓存
    public static boolean cacheTask = true;
    /**
     * Once REPORT_PROCESS_TABLE holds more than this many entries, addTask clears it and turns
     * cacheTask off for the rest of the run.
     */
    public static final int CACHE_TASK_LIMIT = 1000;

    //流程模块是否已经初始化
    public static boolean initialized = false;

    public static final int TASK_ID_EXPEND = 1000000; //当前流程、历史流程 Task 在运行时最大的 Task ID 差值

    /**
     * Keys read from the issue configuration JSON in issue.
     */
    public static final String START_TIME = "startTime";
    public static final String ONLY_ONCE = "onlyOnce";

    //默认结束时间的时长，约五年（毫秒）
    public static final long END_TIME = 157680000000L;

    static {
        // Registers, once when the class is loaded, a listener that cancels every registered issue
        // timer when the servlet context stops.
        ServletContext.addServletContextListener(new ServletContextAdapter() {

            public void onServletStop() {
                try {
                    // Keys are copied to an array first, so the loop does not walk the live key
                    // set. A Throwable from any cancel is caught and logged, and the loop ends
                    // there, so timers after the failing one are not cancelled.
                    Long[] ids = ISSUE_TIMER_TABLE.keySet().toArray(new Long[0]);
                    for (Long id : ids) {
                        ISSUE_TIMER_TABLE.get(id).cancel();
                    }

                } catch (Throwable ignore) {
                    FRContext.getLogger().error("cancel timer-2 failed");
                }

            }
        });
    }

    /**
     * Runs its body only while initialized is false, and the three steps run in order. Each step
     * catches and logs its own exceptions, so a failure in one does not stop the next, and
     * initialized still ends true.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initTask();
        initTaskImpl();
        initOnComplete();
        initialized = true;
    }

    /**
     * Calls onResume on each ProcessTask stored with issueOver false. An exception from the DAO or
     * from any onResume ends the loop and is logged by message only.
     */
    private static void initTask() {
        try {
            List<ProcessTask> tasks = ProcessTaskDAO.getInstance().listByFieldValue("issueOver", false);
            for (int i = 0; i < tasks.size(); i++) {
                ProcessTask ti = tasks.get(i);
                ti.onResume();
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * Loads the instances matching the same filter getActiveTaskFromDB uses (field state, value 4,
     * comparison code 1). Each one is cached through addTask before its onResume, so getTask finds
     * it in memory. If more than CACHE_TASK_LIMIT are loaded, addTask turns caching off partway,
     * and the later instances are only resumed, not cached.
     */
    private static void initTaskImpl() {
        try {
            List<ProcessTaskImpl> tasks = ProcessTaskImplDAO.getInstance().listByFieldValue("state", 4, 1);
            for (int i = 0; i < tasks.size(); i++) {
                ProcessTaskImpl ti = tasks.get(i);
                addTask(ti);
                ti.onResume();
            }

        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * Registers the toast DAOs and sets initialized. An exception from registration is logged, and
     * the flag is then set by init instead.
     */
    private static void initOnComplete() {
        try {
            initToast();
            initialized = true;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * Binds the message types process_alert and process_remind to their DAO singletons in
     * MessageHelper.
     */
    private static void initToast() {
        MessageHelper.registerMessageDataAccessObject("process_alert", AlertToastDAO.getInstance());
        MessageHelper.registerMessageDataAccessObject("process_remind", RemindToastDAO.getInstance());
    }

    /**
     * Looks in the in-memory table first and falls back to the DAO by id. An instance loaded from
     * the DAO is not added to the table. A DAO exception is logged and yields null, so callers get
     * null both for unknown ids and for failed lookups.
     */
    public static ProcessTaskImpl getTask(long id) {
        ProcessTaskImpl task = REPORT_PROCESS_TABLE.get(id);
        if (task != null) {
            return task;
        }

        try {
            return ProcessTaskImplDAO.getInstance().findByID(id);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
        return null;
    }

    /**
     * The size check runs even when caching is off, but after a clear the table is empty, so it
     * cannot trigger again. Example: with 1000 entries cached, adding a new id makes 1001, which
     * exceeds the limit, so every entry is dropped and cacheTask becomes false. Re-adding an id
     * already present replaces the entry and does not change the size.
     */
    public static void addTask(ProcessTaskImpl task) {
        if (cacheTask) {
            REPORT_PROCESS_TABLE.put(task.getId(), task);
        }
        if (REPORT_PROCESS_TABLE.size() > CACHE_TASK_LIMIT) {
            REPORT_PROCESS_TABLE.clear();
            cacheTask = false;
        }
    }

    /**
     * Drops only the cached entry; the stored row and any issue timer are left as they are.
     */
    public static void removeTask(long id) {
        REPORT_PROCESS_TABLE.remove(id);
    }

    /**
     * Queries the database directly, bypassing the cache. Any exception yields an empty list,
     * which getLockedProcessOrTask then reads as nothing being locked.
     */
    public static List<ProcessTaskImpl> getActiveTaskFromDB() {
        try {
            return ProcessTaskImplDAO.getInstance().listByFieldValue("state", 4, 1);
        } catch (Exception e) {
            return new ArrayList<ProcessTaskImpl>();
        }
    }

    /**
     * Any exception from parsing the configuration or from issuing is logged by message and not
     * rethrown.
     */
    public static void issue(String jsConfig, ProcessTask task) {
        try {
            JSONObject issueConfig = new JSONObject(jsConfig);
            final String startTime = issueConfig.getString(START_TIME);
            final Boolean onlyOnce = issueConfig.getBoolean(ONLY_ONCE);
            // An empty start time together with onlyOnce true issues the task at once and marks
            // its issuing over. Every other combination, such as a start time being set or
            // onlyOnce being false, is handed to IssueControl.
            if (jsConfig == null || (StringUtils.isEmpty(startTime) && onlyOnce)) {
                task.issue();
                task.makeIssueOver();
            } else {
                new IssueControl(issueConfig).issueTask(task);
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * Cancelling the previous timer before the put means that re-scheduling a task through this
     * method leaves one registered timer for it.
     */
    public static void registerIssue(long taskId, Timer timer) {
        Timer before = ISSUE_TIMER_TABLE.get(taskId);
        if (before != null) {
            before.cancel();
        }
        ISSUE_TIMER_TABLE.put(taskId, timer);
    }

    /**
     * For a task with no registered timer, only the remove runs, and it changes nothing.
     */
    public static void clearIssue(long taskId) {
        Timer oldtim = ISSUE_TIMER_TABLE.get(taskId);
        if (oldtim != null) {
            oldtim.cancel();
        }
        ISSUE_TIMER_TABLE.remove(taskId);
    }

    /**
     * Process-definition listing for the basic query; the getAllTask counterparts below pass false
     * to the same worker.
     */
    public static JSONArray getAllReportProcess(BaseTaskQuery btq, String searchWord) throws Exception {
        return getAllProcessOrTask(true, btq, searchWord);
    }

    /**
     * A null or empty word matches everything. Otherwise the word must occur in the name, the
     * creator's user name or the creator's department name. Overload resolution picks this version
     * for values typed as ProcessElement and the next one for values typed as ProcessTaskImpl.
     */
    private static boolean matchWord(ProcessElement pe, String searchWord) {
        return searchWord == null || searchWord.length() == 0
                || pe.getName().contains(searchWord)
                || ProcessUtils.getUserName(pe.getCreatorId()).contains(searchWord)
                || ProcessUtils.getUserDepartmentName(pe.getCreatorId()).contains(searchWord);
    }

    /**
     * Instance variant: besides the name and the creator's user name, the word may match the
     * sender list string or the localized state label from getTaskStateName, so searching for a
     * state label finds instances in that state.
     */
    private static boolean matchWord(ProcessTaskImpl pe, String searchWord) {
        return searchWord == null || searchWord.length() == 0
                || pe.getName().contains(searchWord)
                || ProcessUtils.getUserName(pe.getCreatorId()).contains(searchWord)
                || pe.getAllSenderStr(true).contains(searchWord)
                || getTaskStateName(pe.getState()).contains(searchWord);
    }

    public static JSONArray getAllReportProcess(AdvancedTaskQuery atq, String searchWord) throws Exception {
        return getAllProcessOrTask(true, atq, searchWord);
    }

    /**
     * Appends one filter to three parallel lists at the same index, keeping field name, value and
     * comparison code aligned for the DAO's array arguments.
     */
    private static void addGroupInfo(List<String> hql, List<Object> positionValue, List<Integer> sqlPlace, String field, Object value, Integer place) {
        hql.add(field);
        positionValue.add(value);
        sqlPlace.add(place);

    }

    public static Map<Long, Boolean> getLockedProcessMap() throws Exception {
        return getLockedProcessOrTask(true);
    }

    public static Map<Long, Boolean> getLockedTaskMap() throws Exception {
        return getLockedProcessOrTask(false);
    }

    /**
     * Marks as locked each process id (isProcess true) or task id (isProcess false) that has an
     * instance that is not closed. While caching is on it reads only the in-memory table; once
     * caching is off it queries the database through getActiveTaskFromDB. Every value put is TRUE,
     * so callers only test whether a key is present.
     */
    public static Map<Long, Boolean> getLockedProcessOrTask(boolean isProcess) {
        Map<Long, Boolean> lockedMap = new HashMap<Long, Boolean>();
        if (cacheTask) {
            // Keys are copied to an array before iterating, and each entry is fetched again by its
            // key.
            Long[] ids = REPORT_PROCESS_TABLE.keySet().toArray(new Long[0]);
            for (Long id : ids) {
                if (REPORT_PROCESS_TABLE.get(id).isClosed()) {
                    continue;
                }
                if (isProcess) {
                    lockedMap.put(REPORT_PROCESS_TABLE.get(id).getProcessId(), Boolean.TRUE);
                } else {
                    lockedMap.put(REPORT_PROCESS_TABLE.get(id).getTaskId(), Boolean.TRUE);
                }
            }
        } else {
            List<ProcessTaskImpl> pas = getActiveTaskFromDB();
            for (ProcessTaskImpl pa : pas) {
                if (pa.isClosed()) {
                    continue;
                }
                if (isProcess) {
                    lockedMap.put(pa.getProcessId(), Boolean.TRUE);
                } else {
                    lockedMap.put(pa.getTaskId(), Boolean.TRUE);
                }
            }
        }
        return lockedMap;
    }

    public static JSONArray getAllTask(BaseTaskQuery btq, String searchWord) throws Exception {
        return getAllProcessOrTask(false, btq, searchWord);
    }

    public static JSONArray getAllTask(AdvancedTaskQuery atq, String searchWord) throws Exception {
        return getAllProcessOrTask(false, atq, searchWord);
    }

    /**
     * Lists all process definitions or tasks, or only those created by btq's creator, then drops
     * those failing the search word and passes the rest to sortAndPut.
     */
    private static JSONArray getAllProcessOrTask(boolean isProcess, BaseTaskQuery btq, String searchWord) throws Exception {
        JSONArray groupArray = new JSONArray();
        Map<Long, Boolean> lockedMap = isProcess ? getLockedProcessMap() : getLockedTaskMap();
        String sortField = "createTime";

        // In the get-all branch, btq's direction is used only when btq also sorts by createTime;
        // otherwise the DAO returns the list in descending order. The creator branch passes
        // btq.isAsc() as it is.
        boolean isAsc = ComparatorUtils.equals(btq.getSortBy(), sortField) ? btq.isAsc() : false;
        List<? extends ProcessElement> ps;
        if (btq.isGetAll()) {
            ps = isProcess ? ReportProcessDAO.getInstance().listByFieldsAndSort(null, null, null, sortField, isAsc)
                    : ProcessTaskDAO.getInstance().listByFieldsAndSort(null, null, null, sortField, isAsc);
        } else {
            // The single filter is creatorId with comparison code 0, the same code the advanced
            // query uses for creatorId.
            String[] hql = new String[]{"creatorId"};
            Object[] positionValue = new Object[]{btq.getCreatorId()};
            int[] sqlPlace = new int[]{0};
            ps = isProcess ? ReportProcessDAO.getInstance().listByFieldsAndSort(hql, positionValue, sqlPlace, sortField, btq.isAsc())
                    : ProcessTaskDAO.getInstance().listByFieldsAndSort(hql, positionValue, sqlPlace, sortField, btq.isAsc());
        }
        // Removing by index inside the loop needs the i-- so that the element shifted into slot i
        // is tested too. This requires the list returned by the DAO to be mutable.
        for (int i = 0; i < ps.size(); i++) {
            if (!matchWord(ps.get(i), searchWord)) {
                ps.remove(i);
                i--;
            }
        }

        sortAndPut(groupArray, ps, lockedMap, btq);
        return groupArray;
    }

    /**
     * Advanced variant: each optional criterion becomes a DAO filter only when it is set. A
     * negative creator id means no creator filter, and a null date means an open bound. createTime
     * can appear twice, with code 2 for the start date and code 4 for the end date. Department and
     * name filtering then run in memory.
     */
    private static JSONArray getAllProcessOrTask(boolean isProcess, AdvancedTaskQuery atq, String searchWord) throws Exception {
        JSONArray groupArray = new JSONArray();
        List<String> hql = new ArrayList<String>();
        List<Object> positionValue = new ArrayList<Object>();
        List<Integer> sqlPlace = new ArrayList<Integer>();
        if (atq.getCreatorId() >= 0) {
            addGroupInfo(hql, positionValue, sqlPlace, "creatorId", atq.getCreatorId(), 0);
        }
        if (atq.getStartTime() != null) {
            addGroupInfo(hql, positionValue, sqlPlace, "createTime", atq.getStartTime(), 2);
        }
        if (atq.getEndTime() != null) {
            addGroupInfo(hql, positionValue, sqlPlace, "createTime", atq.getEndTime(), 4);
        }

        // Converts the lists to the array forms the DAO takes; with no criteria set, all three
        // arrays are empty.
        String[] hql_array = hql.toArray(new String[hql.size()]);
        Object[] positionValue_array = positionValue.toArray(new Object[positionValue.size()]);
        int[] sqlPlace_array = ArrayUtils.toPrimitive(sqlPlace.toArray(new Integer[sqlPlace.size()]));

        String sortField = "createTime";

        boolean isAsc = ComparatorUtils.equals(atq.getSortBy(), sortField) ? atq.isAsc() : false;
        List<? extends ProcessElement> ps = isProcess ? ReportProcessDAO.getInstance().listByFieldsAndSort(hql_array, positionValue_array, sqlPlace_array, sortField, isAsc)
                : ProcessTaskDAO.getInstance().listByFieldsAndSort(hql_array, positionValue_array, sqlPlace_array, sortField, isAsc);
        for (int i = 0; i < ps.size(); i++) {
            ProcessElement pe = ps.get(i);
            // A negative department id skips this test; otherwise the creator must belong to that
            // department. Example: department 3 keeps an element whose creator's departments are
            // [1, 3] and removes one with [1, 2].
            if (atq.getDepartmentid() >= 0 && !ArrayUtils.contains(ProcessUtils.getUserDepartmentIds(pe.getCreatorId()), atq.getDepartmentid())) {
                ps.remove(i);
                i--;
                continue;
            }
            // Unlike matchWord, only the name is searched here. An empty word keeps every element,
            // because contains("") is true.
            if (searchWord == null || pe.getName().contains(searchWord)) {
                continue;
            } else {
                ps.remove(i);
                i--;
            }
        }

        // The locked map holds process ids or task ids, matching the kind of element listed.
        sortAndPut(groupArray, ps, isProcess ? getLockedProcessMap() : getLockedTaskMap(), atq);
        return groupArray;
    }

    /**
     * Sorts ps in place and appends one JSON object per element to target. An optional first sort
     * by creator user name or department name follows btq's direction. The second sort is stable,
     * as Collections.sort is, and moves the elements created by btq's user to the front without
     * disturbing the earlier order. Example: creators [5, 7, 5, 9] with user 7 become [7, 5, 5,
     * 9].
     */
    private static void sortAndPut(JSONArray target, List<? extends ProcessElement> ps, Map<Long, Boolean> lookedMap, final BaseTaskQuery btq) throws Exception {
        // Any other sortBy value, including createTime, leaves the DAO order in place for the
        // second pass.
        if (ComparatorUtils.equals(btq.getSortBy(), "creatorName")) {
            Collections.sort(ps, new Comparator<ProcessElement>() {
                public int compare(ProcessElement pe1, ProcessElement pe2) {
                    int ncomp = ProcessUtils.getUserName(pe1.getCreatorId()).compareTo(ProcessUtils.getUserName(pe2.getCreatorId()));
                    return btq.isAsc() ? ncomp :

                            ncomp * (-1);
                }
            });
        } else if (ComparatorUtils.equals(btq.getSortBy(), "department")) {
            Collections.sort(ps, new Comparator<ProcessElement>() {
                public int compare(ProcessElement pe1, ProcessElement pe2) {
                    int ncomp = ProcessUtils.getUserDepartmentName(pe1.getCreatorId()).compareTo(ProcessUtils.getUserDepartmentName(pe2.getCreatorId()));
                    return btq.isAsc() ? ncomp : ncomp * (-1);
                }
            });
        }
        // Returns 0 for any pair where neither element or both elements belong to the user, so
        // only the user's own elements move.
        Collections.sort(ps, new Comparator<ProcessElement>() {
            public int compare(ProcessElement pe1, ProcessElement pe2) {
                long cid1 = pe1.getCreatorId();
                long cid2 = pe2.getCreatorId();
                if (cid1 == cid2) {
                    return 0;
                } else if (cid1 == btq.getUserid()) {
                    return -1;
                } else if (cid2 == btq.getUserid()) {
                    return 1;
                }
                return 0;
            }
        });
        for (int i = 0; i < ps.size(); i++) {
            ProcessElement pe = ps.get(i);
            JSONObject jpe = pe.createJSONObject();
            jpe.put("isSelfCreate", pe.getCreatorId() == btq.getUserid());
            // isLocked is true when the element's own id is a key of lookedMap; isSelfCreate is
            // true when its creator is btq's user id.
            jpe.put("isLocked", lookedMap.get(pe.getId()) != null);
            target.put(jpe);
        }
    }

    /**
     * queryType 2 returns the to-do list, 0 the full related list, and any other value the related
     * instances that are not currently to-do. The JSON is written with isToDo false, so each
     * instance's isTodo flag is worked out for the user.
     */
    public static JSONArray getAllTaskImpl(int queryType, long userid, String searchWord, String sortField, boolean isAsc) throws Exception {
        boolean isAll = queryType == 0;
        if (queryType == 2) {
            return getAllToDoTaskImpl(userid, searchWord, sortField, isAsc);
        }
        List<ProcessTaskImpl> taskImplList = isAll ? getAllProcessTaskImplList(queryType, userid, searchWord, sortField, isAsc)
                : getAllProcessTaskImplHadDoneList(queryType, userid, searchWord, sortField, isAsc);

        JSONArray result = new JSONArray();
        sortAndPutTaskImpl(result, taskImplList, userid, sortField, isAsc, false);
        return result;
    }

    /**
     * Builds the to-do list and the full list with the same search and sort arguments, then
     * removes the to-do instances from the full list.
     */
    private static List<ProcessTaskImpl> getAllProcessTaskImplHadDoneList(int queryType, long userid, String searchWord, String sortField, boolean isAsc) throws Exception {
        return getTaskImplListHadDone(getAllToDoTaskImplList(userid, searchWord, sortField, isAsc), getAllProcessTaskImplList(queryType, userid, searchWord, sortField, isAsc));
    }

    /**
     * Collects instance ids, not task ids, so the difference is taken per instance.
     */
    private static HashSet<Long> getTaskImplIds(List<ProcessTaskImpl> toDoTaskImplList) {
        HashSet<Long> res = new HashSet<Long>();
        for (int i = 0; i < toDoTaskImplList.size(); i++) {
            res.add(toDoTaskImplList.get(i).getId());
        }
        return res;
    }

    /**
     * Loads every instance ordered by sendTime. isAsc is kept only when the requested sort field
     * is sendTime and is otherwise forced to false. A userid of -999 takes the admin filter, and
     * any other id takes the per-user filter.
     */
    private static List<ProcessTaskImpl> getAllProcessTaskImplList(int queryType, long userid, String searchWord, String sortField, boolean isAsc) throws Exception {
        isAsc = ComparatorUtils.equals(sortField, "sendTime") ? isAsc : false;
        List<ProcessTaskImpl> taskImplList = ProcessTaskImplDAO.getInstance().listAndSort("sendTime", isAsc);
        return userid == -999L ? getFilterTaskImplListUnderAdmin(taskImplList, userid, searchWord)
                : getFilterTaskImplListUnderUser(taskImplList, userid, searchWord);
    }

    /**
     * Admin filter, walking the list in sendTime order. It drops instances that fail notMatchTask,
     * and drops later instances of an already kept task when findRepeat marks them. Only kept
     * instances record their task id.
     */
    private static List<ProcessTaskImpl> getFilterTaskImplListUnderAdmin(List<ProcessTaskImpl> taskImplList, long userid, String searchWord) throws Exception {
        HashSet<Long> existedTaskId = new HashSet<Long>();
        for (Iterator<ProcessTaskImpl> it = taskImplList.iterator(); it.hasNext(); ) {
            ProcessTaskImpl pti = it.next();
            long taskId = pti.getTaskId();
            // With userid -999 the relatedness test in notMatchTask is skipped, so only the search
            // word decides the first condition.
            if (notMatchTask(pti, userid, true, searchWord) ||
                    findRepeat(existedTaskId, taskId, pti)) {
                it.remove();
                continue;
            }
            existedTaskId.add(taskId);
        }
        return taskImplList;
    }

    /**
     * Per-user filter. Every task id in the list is recorded before filtering, so the set lookup
     * in findRepeat is true for each instance, and removal there depends only on the operator
     * tests. The survivors then go through getFilterTaskImplListNotUnderTaker.
     */
    private static List<ProcessTaskImpl> getFilterTaskImplListUnderUser(List<ProcessTaskImpl> taskImplList, long userid, String searchWord) throws Exception {
        HashSet<Long> existedTaskId = new HashSet<Long>();
        for (int i = 0; i < taskImplList.size(); i++) {
            ProcessTaskImpl pti = taskImplList.get(i);
            existedTaskId.add(pti.getTaskId());
        }
        for (Iterator<ProcessTaskImpl> it = taskImplList.iterator(); it.hasNext(); ) {
            ProcessTaskImpl pti = it.next();
            long taskId = pti.getTaskId();
            if (notMatchTask(pti, userid, true, searchWord) ||
                    findRepeat(existedTaskId, taskId, pti, userid)) {
                it.remove();
            }
        }
        return getFilterTaskImplListNotUnderTaker(taskImplList);
    }

    /**
     * For instances that need all operators to complete, keeps only the first one met per task id,
     * in list order. Instances that do not need this are always kept, but they still record their
     * task id. Example: for task 1 with instances A (all-complete), B (all-complete) and C (not),
     * A and C are kept.
     */
    private static List<ProcessTaskImpl> getFilterTaskImplListNotUnderTaker(List<ProcessTaskImpl> taskImplList) {
        HashSet<Long> existedId = new HashSet<Long>();
        for (Iterator<ProcessTaskImpl> it = taskImplList.iterator(); it.hasNext(); ) {
            ProcessTaskImpl pti = it.next();
            if (existedId.contains(pti.getTaskId()) && pti.isNeedAllComplete()) {
                it.remove();
            } else {
                existedId.add(pti.getTaskId());
            }
        }
        return taskImplList;
    }

    /**
     * Loads the instances matching state value 4 with code 1, ordered by sendTime. It keeps those
     * that match the search word and that the user currently undertakes. pti is typed as
     * ProcessTaskImpl, so the instance overload of matchWord is used.
     */
    private static List<ProcessTaskImpl> getAllToDoTaskImplList(long userid, String searchWord, String sortField, boolean isAsc) throws Exception {
        isAsc = ComparatorUtils.equals(sortField, "sendTime") ? isAsc : false;
        List<ProcessTaskImpl> tasks = ProcessTaskImplDAO.getInstance().listByFieldsAndSort(new String[]{"state"}, new Object[]{4},
                new int[]{1}, "sendTime", isAsc);
        for (int i = 0; i < tasks.size(); i++) {
            ProcessTaskImpl pti = tasks.get(i);
            if (!matchWord(pti, searchWord) || !pti.isUnderTakeBy(userid)) {
                tasks.remove(i);
                i--;
            }
        }
        return tasks;
    }

    /**
     * Per-user duplicate test. An all-complete instance whose current node does not list the user
     * is never treated as a repeat. Otherwise the instance is a repeat when its task id is in the
     * set and the user is not among the route node operators.
     */
    private static boolean findRepeat(HashSet<Long> existedTaskId, long taskId, ProcessTaskImpl pti, long userid) throws Exception {
        if (pti.isNeedAllComplete() && !ArrayUtils.contains(pti.getCurrentNodeOperatorIds(), userid)) {// 仅看见自己允许填报的表单流程
            return false;
        }
        return existedTaskId.contains(taskId) &&
                !ArrayUtils.contains(pti.getRouteNodeOperatorIds(), userid);
    }

    /**
     * Admin duplicate test: a later instance of an already kept task counts as a repeat only when
     * it needs all operators to complete and its current node has more than one operator. Example:
     * a second instance whose current node has 3 operators is dropped; with 1 operator it stays.
     */
    private static boolean findRepeat(HashSet<Long> existedTaskId, long taskId, ProcessTaskImpl pti) throws Exception {
        return existedTaskId.contains(taskId) && pti.isNeedAllComplete() &&
                pti.getOperatorNumFromNodeIdx(pti.getCurrentNodeIdx()) > 1;
    }

    /**
     * True when the instance should be dropped. That happens for a non-admin userid the instance
     * is not related to, or for a search word that misses. When isAdmin is false it also happens
     * for an instance the user has not completed. Both callers in this class pass isAdmin true, so
     * the completion test does not apply.
     */
    private static boolean notMatchTask(ProcessTaskImpl pti, long userid, boolean isAdmin, String searchWord) throws Exception {
        return (userid != -999L && !pti.isRelatedWith(userid))
                || !matchWord(pti, searchWord) || (!isAdmin && !pti.isCompletedBy(userid));
    }

    /**
     * Advanced per-user filter; as in the simple variant, every task id is recorded before
     * filtering. For queryType 1 it builds the to-do list (filtered as queryType 2) and the
     * related list (queryType 0), and returns the related list minus the to-do instances. Any
     * other queryType is filtered directly.
     */
    private static List<ProcessTaskImpl> getFilterTaskImplListUnderUser(List<ProcessTaskImpl> impls, long creator, String name, Date deadLineStart, Date deadLineEnd, int cellnum, long userid, int queryType,
                                                                        String sortField, boolean isAsc) throws Exception {
        HashSet<Long> existedTaskId = new HashSet<Long>();
        for (int i = 0; i < impls.size(); i++) {
            existedTaskId.add(impls.get(i).getTaskId());
        }
        if (queryType != 1) {
            return getFilterTaskImplList(impls, creator, name, deadLineStart, deadLineEnd, cellnum, userid, queryType, sortField, isAsc, existedTaskId);
        }
        // 已办 = 全部相关任务中去掉仍待办的任务
        List<ProcessTaskImpl> allImpls = new ArrayList<ProcessTaskImpl>(impls);
        // getFilterTaskImplList removes from the list it is given, so the related list is filtered
        // on the copy taken before impls is narrowed to to-do instances.
        List<ProcessTaskImpl> list = getFilterTaskImplList(impls, creator, name, deadLineStart, deadLineEnd, cellnum, userid, 2, sortField, isAsc, existedTaskId);
        List<ProcessTaskImpl> listAll = getFilterTaskImplList(allImpls, creator, name, deadLineStart, deadLineEnd, cellnum, userid, 0, sortField, isAsc, existedTaskId);
        return getTaskImplListHadDone(list, listAll);
    }

    /**
     * Drops instances that fail notMatchTask or findRepeat, then keeps one instance per
     * all-complete task.
     */
    private static List<ProcessTaskImpl> getFilterTaskImplList(List<ProcessTaskImpl> impls, long creator, String name, Date deadLineStart, Date deadLineEnd, int cellnum, long userid, int queryType,
                                                               String sortField, boolean isAsc, HashSet<Long> existedTaskId) throws Exception {
        for (Iterator<ProcessTaskImpl> iter = impls.iterator(); iter.hasNext(); ) {
            ProcessTaskImpl pti = iter.next();
            long taskid = pti.getTaskId();
            // Each instance triggers one DAO lookup of its ProcessTask, which supplies the creator
            // and name tested below.
            if (notMatchTask(pti, ProcessTaskDAO.getInstance().findByID(taskid), creator, userid, name, queryType, cellnum, deadLineStart, deadLineEnd) ||
                    findRepeat(existedTaskId, taskid, pti, userid)) {
                iter.remove();
            }
        }
        return getFilterTaskImplListNotUnderTaker(impls);
    }

    /**
     * True when any criterion rejects the instance. Creator and name are checked on the task; the
     * instance is checked for the deadline range, the operator flag at cellnum, relatedness for
     * non-admin users, and completion (queryType 1) or undertaking (queryType 2). A negative
     * creator or cellnum, or a null name, switches that test off.
     */
    private static boolean notMatchTask(ProcessTaskImpl pti, ProcessTask pt, long creator, long userid, String name,
                                        int queryType, int cellnum, Date deadLineStart, Date deadLineEnd) throws Exception {
        // cellnum indexes the current-operator flag string. Example: cellnum 2 with "0010" reads
        // '1' and keeps the instance, while "0100" reads '0' and drops it.
        return (creator >= 0 && pt.getCreatorId() != creator) ||
                (name != null && !pt.getName().contains(name)) ||
                !matchDeadLine(pti, deadLineStart, deadLineEnd) ||
                (cellnum >= 0 && pti.getCurrentOperator().charAt(cellnum) != '1') ||
                (userid != -999L && !pti.isRelatedWith(userid)) ||
                (queryType == 1 && !pti.isCompletedBy(userid)) ||
                (queryType == 2 && !pti.isUnderTakeBy(userid));
    }

    private static List<ProcessTaskImpl> getTaskImplListHadDone(List<ProcessTaskImpl> toDoList, List<ProcessTaskImpl> allList) {
        if (toDoList.isEmpty()) {
            return allList;
        }
        HashSet<Long> toDoTaskImplIds = getTaskImplIds(toDoList);
        for (Iterator<ProcessTaskImpl> itp = allList.iterator(); itp.hasNext(); ) {
            if (toDoTaskImplIds.contains(itp.next().getId())) {
                itp.remove();
            }
        }
        return allList;
    }


    /**
     * Writes with isToDo true, so every entry in this listing has isTodo set.
     */
    private static JSONArray getAllToDoTaskImpl(long userid, String searchWord, String sortField, boolean isAsc) throws Exception {
        JSONArray result = new JSONArray();
        List<ProcessTaskImpl> tasks = getAllToDoTaskImplList(userid, searchWord, sortField, isAsc);
        sortAndPutTaskImpl(result, tasks, userid, sortField, isAsc, true);
        return result;
    }

    /**
     * Database-side filters are state value 4 with code 1 for queryType 2, sendTime start with
     * code 2 and end with code 4, and an exact state with code 0 when taskstate is not negative.
     * The DAO sorts by sortField in the given direction. filterTaskImpl then applies the remaining
     * criteria and builds the JSON.
     */
    public static JSONArray getAllTaskImpl(int queryType, long userid, long creator, long sender, String name, Date sendTimeStart, Date sendTimeEnd, Date deadLineStart, Date deadLineEnd, int taskstate, int cellnum, String sortField, boolean isAsc) throws Exception {

        List<String> hql = new ArrayList<String>();
        List<Object> positionValue = new ArrayList<Object>();
        List<Integer> sqlPlace = new ArrayList<Integer>();
        if (queryType == 2) {
            addGroupInfo(hql, positionValue, sqlPlace, "state", 4, 1);
        }
        if (sendTimeStart != null) {
            addGroupInfo(hql, positionValue, sqlPlace, "sendTime", sendTimeStart, 2);
        }
        if (sendTimeEnd != null) {
            addGroupInfo(hql, positionValue, sqlPlace, "sendTime", sendTimeEnd, 4);
        }
        if (taskstate >= 0) {
            addGroupInfo(hql, positionValue, sqlPlace, "state", taskstate, 0);
        }

        String[] hql_array = hql.toArray(new String[hql.size()]);
        Object[] positionValue_array = positionValue.toArray(new Object[positionValue.size()]);
        int[] sqlPlace_array = ArrayUtils.toPrimitive(sqlPlace.toArray(new Integer[sqlPlace.size()]));
        List<ProcessTaskImpl> impls = ProcessTaskImplDAO.getInstance().listByFieldsAndSort(hql_array, positionValue_array,
                sqlPlace_array, sortField, isAsc);
        // A sender of -1 means no sender filter. Otherwise an instance is kept when the sender's
        // user name occurs anywhere in its sender text, so this is a substring match, not an exact
        // one.
        if (sender != -1) {
            for (Iterator<ProcessTaskImpl> iter = impls.iterator(); iter.hasNext(); ) {
                ProcessTaskImpl pti = iter.next();
                if (pti.getAllSender(true).toString().indexOf(ProcessUtils.getUserNameById(sender)) < 0) {
                    iter.remove();
                }
            }
        }
        return filterTaskImpl(impls, creator, name, deadLineStart, deadLineEnd, cellnum, userid, queryType, sortField, isAsc);
    }

    /**
     * userid -999 selects the admin filter and any other id the per-user filter; the result is
     * written with isToDo false.
     */
    private static JSONArray filterTaskImpl(List<ProcessTaskImpl> impls, long creator, String name, Date deadLineStart, Date deadLineEnd, int cellnum, long userid, int queryType, String sortField, boolean isAsc) throws Exception {
        JSONArray result = new JSONArray();
        List<ProcessTaskImpl> tasks = userid == -999L ? getFilterTaskImplListUnderAdmin(impls, creator, name, deadLineStart, deadLineEnd, cellnum, userid, queryType, sortField, isAsc) :
                getFilterTaskImplListUnderUser(impls, creator, name, deadLineStart, deadLineEnd, cellnum, userid, queryType, sortField, isAsc);
        sortAndPutTaskImpl(result, tasks, userid, sortField, isAsc, false);
        return result;
    }

    /**
     * Admin advanced filter: keeps each instance that passes notMatchTask unless findRepeat marks
     * it as a later repeat of a kept task. Only kept instances record their task id. With userid
     * -999 the relatedness test is skipped.
     */
    private static List<ProcessTaskImpl> getFilterTaskImplListUnderAdmin(List<ProcessTaskImpl> impls, long creator, String name, Date deadLineStart, Date deadLineEnd, int cellnum, long userid, int queryType, String sortField, boolean isAsc) throws Exception {
        HashSet<Long> existedTaskId = new HashSet<Long>();
        for (Iterator<ProcessTaskImpl> iter = impls.iterator(); iter.hasNext(); ) {
            ProcessTaskImpl pti = iter.next();
            long taskid = pti.getTaskId();
            if (notMatchTask(pti, ProcessTaskDAO.getInstance().findByID(taskid), creator, userid, name, queryType, cellnum, deadLineStart, deadLineEnd) ||
                    findRepeat(existedTaskId, taskid, pti)) {
                iter.remove();
                continue;
            }
            existedTaskId.add(taskid);
        }
        return impls;
    }

    /**
     * Instances without a deadline always match. Both bounds are exclusive: a deadline equal to
     * deadLineStart fails after() and is rejected, and likewise one equal to deadLineEnd fails
     * before().
     */
    private static boolean matchDeadLine(ProcessTaskImpl pti, Date deadLineStart, Date deadLineEnd) {
        return pti.getDeadLine() == null || ((deadLineStart == null || pti.getDeadLine().after(deadLineStart)) &&
                (deadLineEnd == null || pti.getDeadLine().before(deadLineEnd)));
    }

    /**
     * Sorts tasks in place by creator name, sender text, deadline, state name or current operator
     * name, in the isAsc direction. Any other field, such as sendTime, keeps the order the DAO
     * returned. Each instance is then written through createJSONObject(userid).
     */
    private static void sortAndPutTaskImpl(JSONArray target, final List<ProcessTaskImpl> tasks, final long userid, String sortField, final boolean isAsc, boolean isToDo) throws Exception {
        if (ComparatorUtils.equals(sortField, "creatorName")) {
            Collections.sort(tasks, new Comparator<ProcessTaskImpl>() {
                public int compare(ProcessTaskImpl pe1, ProcessTaskImpl pe2) {
                    int ncomp = ProcessUtils.getUserName(pe1.getCreatorId()).compareTo(ProcessUtils.getUserName(pe2.getCreatorId()));
                    return isAsc ? ncomp :
                            ncomp * (-1);
                }
            });
        } else if (ComparatorUtils.equals(sortField, "sender")) {
            Collections.sort(tasks, new Comparator<ProcessTaskImpl>() {
                public int compare(ProcessTaskImpl pe1, ProcessTaskImpl pe2) {
                    int ncomp = pe1.getAllSenderStr(true).compareTo(pe2.getAllSenderStr(true));
                    return isAsc ? ncomp : ncomp * (-1);
                }
            });
        } else if (ComparatorUtils.equals(sortField, "deadLine")) {
            Collections.sort(tasks, new Comparator<ProcessTaskImpl>() {
                public int compare(ProcessTaskImpl pe1, ProcessTaskImpl pe2) {
                    // Instances with no deadline sort after those with one; two without a deadline
                    // compare equal.
                    int ncomp = pe1.getDeadLine() == null ? (pe2.getDeadLine() == null ? 0 : 1) : pe2.getDeadLine() == null ? -1 : pe1.getDeadLine().compareTo(pe2.getDeadLine());
                    return isAsc ? ncomp : ncomp * (-1);
                }
            });
        } else if (ComparatorUtils.equals(sortField, "stateName")) {
            Collections.sort(tasks, new Comparator<ProcessTaskImpl>() {
                public int compare(ProcessTaskImpl pe1, ProcessTaskImpl pe2) {
                    int ncomp = pe1.getStateName().compareTo(pe2.getStateName());
                    return isAsc ? ncomp : ncomp * (-1);
                }
            });
        } else if (ComparatorUtils.equals(sortField, "taskOpt")) {
            Collections.sort(tasks, new Comparator<ProcessTaskImpl>() {
                public int compare(ProcessTaskImpl pe1, ProcessTaskImpl pe2) {
                    int ncomp = pe1.getCurrentOperatorName().compareTo(pe2.getCurrentOperatorName());
                    return isAsc ? ncomp : ncomp * (-1);
                }
            });
        }
        for (int i = 0; i < tasks.size(); i++) {
            ProcessTaskImpl pt = tasks.get(i);
            JSONObject jt = pt.createJSONObject(userid);
            // isTodo is forced true for the to-do listing; otherwise it depends on whether the
            // user undertakes the instance.
            jt.put("isTodo", isToDo || pt.isUnderTakeBy(userid));
            target.put(jt);
        }
    }

    /**
     * Builds the operator strings for this user. The user name comes first, then one entry per
     * company role built with type 1, then one per custom role built with type 2, in the order the
     * platform returns them.
     */
    public static List<String> getUserOps(long userid) {
        List<String> operatorAry = new ArrayList<String>();
        operatorAry.add(ProcessUtils.getUserNameById(userid));
        PlatformProvider pp = ProcessUtils.getPlatformProvider();
        long[] roleids = pp.getCompanyRolesByUserId(userid);
        for (int i = 0; i < roleids.length; i++) {
            operatorAry.add(ReportDelimiter.getUserAndRoleString(1L, roleids[i]));
        }
        long[] customroleids = pp.getCustomRolesByUserId(userid);
        for (int i = 0; i < customroleids.length; i++) {
            operatorAry.add(ReportDelimiter.getUserAndRoleString(2L, customroleids[i]));
        }
        return operatorAry;
    }

    /**
     * Example: END_TIME is 1825 days of 86,400,000 ms each, so the result is the current time plus
     * 157,680,000,000 ms.
     */
    public static Date getDefaultEndTime() {
        Date date = new Date();
        //约五年后
        date.setTime(date.getTime() + END_TIME);
        return date;
    }

    public static void checkAlert(long pTaskId) {
    }

    public static void checkRemind(long processid) {
    }

    public static void checkRemind(String title) {

    }

    //业务日志
    public static void log(String log) {
        // The log overloads turn numeric actor, process and task ids into names through
        // ProcessUtils, getProcessName and getTaskName, and all of them end in the four-string
        // version. A process or task lookup that fails contributes null.
        log(null, log);
    }

    public static void log(String actor, String log) {
        log(actor, null, null, log);
    }

    public static void log(long actor, ProcessTaskImpl pti, String log) {
        log(actor, pti.getProcessId(), pti.getTaskId(), log);
    }

    public static void log(long actor, String process, String task, String log) {
        log(ProcessUtils.getUserName(actor), process, task, log);
    }

    public static void log(long actor, long process, String task, String log) {
        log(ProcessUtils.getUserName(actor), getProcessName(process), task, log);
    }

    public static void log(long actor, long process, long task, String log) {
        log(ProcessUtils.getUserName(actor), getProcessName(process), getTaskName(task), log);
    }

    /**
     * Saves one ProcessLog row. A save count of zero or less is reported at info level, and an
     * exception is logged by message, so no Exception from saving reaches the caller.
     */
    public static void log(String actor, String process, String task, String log) {
        ProcessLog pl = new ProcessLog(actor, process, task, log);
        try {
            if (ProcessLogDAO.getInstance().save(pl) <= 0) {
                FRContext.getLogger().info("error on process log");
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    //错误日志

    public static void error(String error) {
        // Passes null for actor, process and task, so the entry carries only the message.
        error(null, null, null, error);
    }

    public static void error(long actor, ProcessTaskImpl pti, String error) {
        log(actor, pti.getProcessId(), pti.getTaskId(), error);
    }

    public static void error(long actor, String process, String task, String error) {
        error(ProcessUtils.getUserName(actor), process, task, error);
    }

    /**
     * Writes the log entry, then records the error with the process name as its first argument and
     * type code 11. Any exception from either step is discarded without logging.
     */
    public static void error(String actor, String process, String task, String error) {
        try {
            log(actor, process, task, error);
            FRContext.getLogger().getRecordManager().recordErrorInfo(process, (short) 11, null, error, null);
        } catch (Exception e) {
        }
    }

    //状态名称
    public static String getTaskStateName(int state) {
        // Maps states 0 to 5 to localized labels; any other value gives an empty string.
        switch (state) {
            case 0:
                return Inter.getLocText("FR-Engine_Process_RP_To_Report");
            case 1:
                return Inter.getLocText("FR-Engine_RP_To_Check");
            case 2:
                return Inter.getLocText("FR-Engine_RP_Pass");
            case 3:
                return Inter.getLocText("FR-Engine_RP_Rollback");
            case 4:
                return Inter.getLocText("FR-Engine_Closed");
            case 5:
                return Inter.getLocText("FR-Engine_RP_Overtime");
            default:
                return "";
        }
    }

    //权限名称
    public static String getTaskAuthorityName(int auth) {
        // Maps authority codes 0 to 10 to localized labels. Codes 0 and 10 share one label, and
        // unknown codes give an empty string.
        switch (auth) {
            case 0:
                return Inter.getLocText("FR-Engine_RP_Report");
            case 1:
                return Inter.getLocText("FR-Engine_RP_Review");
            case 2:
                return Inter.getLocText("FR-Engine_RP_Deliver");
            case 3:
                return Inter.getLocText("FR-Engine_Close");
            case 4:
                return Inter.getLocText("FR-Engine_Face_View");
            case 5:
                return Inter.getLocText("FR-Engine_Note");
            case 6:
                return Inter.getLocText("FR-Engine_RP_Process_View");
            case 7:
                return Inter.getLocText("FR-Engine_Save");
            case 8:
                return Inter.getLocText("FR-Engine_RP_Pass");
            case 9:
                return Inter.getLocText("FR-Engine_RP_Rollback");
            case 10:
                return Inter.getLocText("FR-Engine_RP_Report");
            default:
                return "";
        }
    }

    public static String getTaskAuthorityName(String roles, boolean isOffline) {
        if (roles == null) {
            return "";
        }
        String res = "";
        // Only positions 0 to 5 reach getTaskAuthorityName, so codes 6 to 10 never appear here.
        // Example: roles "110000" with isOffline false gives label 0, one space, label 1, then
        // five spaces.
        int n = Math.min(6, roles.length());
        // The loop reads up to six characters, stopping early at the end of roles. Each position
        // appends a space whether or not its flag is set, so the result keeps the positions
        // aligned.
        for (int i = 0; i < n; i++) {
            if (roles.charAt(i) == '1') {
                res += getTaskAuthorityName(i);
            }
            res += " ";
        }
        if (isOffline) {
            res += Inter.getLocText("FR-Engine_Offline");
        }
        return res;
    }

    /**
     * Needs at least six flags. A '1' at position 0 gives state 0, otherwise a '1' at position 1
     * gives state 1, otherwise -1. Example: "010000" gives 1, while "01" gives -1 because it is
     * too short.
     */
    public static int getStateByAuthority(String roles) {
        if (roles == null || roles.length() <= 5) {
            return -1;
        }
        if (roles.charAt(0) == '1') {
            return 0;
        }
        if (roles.charAt(1) == '1') {
            return 1;
        }
        return -1;
    }

    /**
     * Returns null when anything in the lookup throws, including a null result from findByID,
     * whose getName call then fails.
     */
    public static String getProcessName(long processId) {
        try {
            return ReportProcessDAO.getInstance().findByID(processId).getName();
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String getTaskName(long taskId) {
        try {
            // The id is converted by ProcessUtils.getTreatedTaskId before the DAO lookup. Any
            // exception, including one from a missing task, returns null.
            long tid = ProcessUtils.getTreatedTaskId(taskId);
            ProcessTask pt = ProcessTaskDAO.getInstance().findByID(tid);
            return pt.getName();
        } catch (Exception ignore) {
        }
        return null;
    }
}
