package com.fr.web.core.reserve;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.BaseTaskQuery;
import com.fr.web.core.process.reportprocess.ProcessLog;
import com.fr.web.core.process.reportprocess.ProcessManager;
import com.fr.web.core.process.reportprocess.ProcessNode;
import com.fr.web.core.process.reportprocess.ProcessTask;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.ReportProcess;
import com.fr.web.core.process.reportprocess.dao.ProcessLogDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;
import com.fr.web.utils.WebUtils;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * op=process&amp;cmd=..: the workflow for the current user (ProcessUtils.getCurrentUserId), answered as JSON.
 * A task's operation (report, pass, back, close, stash, note) runs on the task instance
 * __processtaskid__ opened in the write session sessionID, at the node nodeIdx when given:
 * {"success": true}, or {"success": false, "message": why}. The commands of the process pages:
 * save_process (process: its JSON with its nodes' JSON under "nodes"), save_task (task: its JSON
 * with startTime and onlyOnce, how it is issued), processes, tasks, todo, done (word: a search
 * word) and log (the user's own entries).
 */
public class ProcessService {

    private ProcessService() {
    }

    public static void dealWithProcess(HttpServletRequest req, HttpServletResponse res) throws Exception {
        Object answer;
        try {
            answer = command(req, WebUtils.getHTTPRequestParameter(req, "cmd"), ProcessUtils.getCurrentUserId(req));
        } catch (Exception e) {
            answer = new JSONObject().put("success", false).put("message", e.getMessage());
        }
        WebUtils.printAsJSON(res, answer);
    }

    private static Object command(HttpServletRequest req, String cmd, long uid) throws Exception {
        String word = WebUtils.getHTTPRequestParameter(req, "word");
        if ("save_process".equals(cmd)) {
            return saveProcess(new JSONObject(WebUtils.getHTTPRequestParameter(req, "process")), uid);
        } else if ("save_task".equals(cmd)) {
            String json = WebUtils.getHTTPRequestParameter(req, "task");
            JSONObject jo = new JSONObject(json);
            // the issue settings it is saved with are its issue control, which a start resumes
            String issueControl = new JSONObject().put(ProcessManager.START_TIME, jo.opt(ProcessManager.START_TIME))
                    .put(ProcessManager.ONLY_ONCE, jo.opt(ProcessManager.ONLY_ONCE)).toString();
            ProcessTask task = new ProcessTask(null, uid, ProcessUtils.getUserNameById(uid), -1, -1, issueControl, 0, null, null);
            task.parseJSON(jo);
            task.setId(ProcessTaskDAO.getInstance().save(task));
            ProcessManager.issue(json, task);
            return task.createDetailedJSONObject();
        } else if ("processes".equals(cmd)) {
            return ProcessManager.getAllReportProcess(new BaseTaskQuery(uid, uid, true, "createTime", false), word);
        } else if ("tasks".equals(cmd)) {
            return ProcessManager.getAllTask(new BaseTaskQuery(uid, uid, true, "createTime", false), word);
        } else if ("todo".equals(cmd) || "done".equals(cmd)) {
            return ProcessManager.getAllTaskImpl("todo".equals(cmd) ? 2 : 1, uid, word, "sendTime", false);
        } else if ("log".equals(cmd)) {
            JSONArray logs = new JSONArray();
            List<ProcessLog> own = ProcessLogDAO.getInstance().listByFieldValue(ProcessLog.OPERATOR_NAME, ProcessUtils.getUserName(uid));
            for (int i = 0; i < own.size(); i++) {
                logs.put(own.get(i).createJSONObject());
            }
            return logs;
        }
        operate(req, cmd, uid, ProcessManager.getTask(Long.parseLong(WebUtils.getHTTPRequestParameter(req, "__processtaskid__"))));
        return new JSONObject().put("success", true);
    }

    /** The nodes are saved first, the process then holds their ids joined by "##". */
    private static JSONObject saveProcess(JSONObject json, long uid) throws Exception {
        JSONArray nodes = json.getJSONArray("nodes");
        StringBuilder nodesId = new StringBuilder();
        for (int i = 0; i < nodes.length(); i++) {
            nodesId.append(i == 0 ? "" : "##").append(ProcessNodeDAO.getInstance().save(new ProcessNode(nodes.getJSONObject(i))));
        }
        json.put(ReportProcess.NODES_ID, nodesId.toString());
        ReportProcess process = new ReportProcess(json);
        process.setCreatorId(uid);
        process.setCreateTime(new Date());
        process.setId(ReportProcessDAO.getInstance().save(process));
        return process.createDetailedJSONObject();
    }

    /** A task's operation; back and note, which check nothing themselves, first check that the user undertakes the node. */
    private static void operate(HttpServletRequest req, String cmd, long uid, ProcessTaskImpl task) throws Exception {
        String sessionID = WebUtils.getHTTPRequestParameter(req, "sessionID");
        ReportSessionIDInfor infor = (ReportSessionIDInfor) SessionDealWith.getSessionIDInfor(sessionID);
        String reportPath = infor == null ? null : infor.getBookPath();
        String node = WebUtils.getHTTPRequestParameter(req, "nodeIdx");
        int nodeIdx = node == null ? -1 : Integer.parseInt(node);
        if ("report".equals(cmd)) {
            task.taskReport(uid, reportPath, nodeIdx);
        } else if ("pass".equals(cmd)) {
            task.taskPass(uid, reportPath, nodeIdx);
        } else if ("back".equals(cmd)) {
            task.checkValidBeforeMove(uid, nodeIdx);
            task.taskBack(uid, reportPath, task.getBackTarget().toString());
        } else if ("close".equals(cmd)) {
            task.taskClose(uid);
        } else if ("stash".equals(cmd)) {
            task.taskStash(uid, sessionID);
        } else if ("note".equals(cmd)) {
            task.checkValidBeforeMove(uid, nodeIdx);
            task.addNote(task.getCurrentNodeIdx(), ProcessUtils.getUserNameById(uid), WebUtils.getHTTPRequestParameter(req, "message"));
        } else {
            throw new IllegalArgumentException("No process command " + cmd);
        }
        ProcessManager.log(uid, task, cmd);
    }
}
