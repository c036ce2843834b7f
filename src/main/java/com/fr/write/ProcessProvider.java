package com.fr.write;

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
}
