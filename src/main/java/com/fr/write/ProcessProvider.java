package com.fr.write;

import com.fr.base.Parameter;
import com.fr.report.web.ToolBarManager;
import com.fr.stable.web.Repository;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The workflow as the report pages see it (registered as "processBridge"). */
public interface ProcessProvider {

    Map<String, Object> mixProcessParameters(HttpServletRequest request, Repository repository);

    String getTaskAuthority(long taskId);

    ToolBarManager createDefaultReportProcessToolbar(String flag, long taskId);

    boolean modifyToolbar(ToolBarManager[] templateToolBarManagers, List<ToolBarManager> sessionToolBarManagers, String flag, long taskId);

    boolean isValidTaskUser(HttpServletRequest req, long taskId);

    String getStashData(Repository repository, long taskId);

    /** Starts the workflow at the server's start (resumes tasks and timers). */
    void waitForRun();

    int getTaskState(long taskId);

    String getTaskName(long taskId);

    long getFrTaskId(long taskId);

    Object getTaskSender(long taskId);

    Parameter[] getTaskParameters(long taskId, Repository repository);
}
