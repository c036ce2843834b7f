package com.fr.web;

import com.fr.general.Inter;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.report.stable.fun.Actor;
import com.fr.stable.web.Repository;
import com.fr.web.core.ReportSession;

import java.io.PrintWriter;

/**
 * The parts of a report page that depend on its parameter pane.
 */
public class RTypeService {

    private RTypeService() {
    }

    private static ReportParameterAttr parameterAttr(Repository repo) {
        // Needs a repository with a report session; a repository with no session gives a
        // NullPointerException here.
        return ((ReportSession) RepositoryHelper.getSessionIDInfor(repo)).getContextBook().getReportParameterAttr();
    }

    /** The settings of the parameter pane when it is shown: whether the report waits for it, and whether it shows as a window. */
    public static JSONObject config4ParameterPanel(Repository repo, boolean showParameterPanel) throws JSONException {
        JSONObject config = new JSONObject();
        ReportParameterAttr attr = parameterAttr(repo);
        // When the pane is hidden or there are no parameter settings, the config stays empty.
        if (showParameterPanel && attr != null) {
            config.put("delay", attr.isDelayPlaying());
            config.put("isShowWindow", attr.isShowWindow());
        }
        return config;
    }

    /** The loading sign shown while the first page comes; none when the report waits for the parameter pane. */
    public static void dealWithLoading(Repository repo, PrintWriter writer, Actor actor, boolean showParameterPanel) {
        ReportParameterAttr attr = parameterAttr(repo);
        // The sign is left out only when the pane is shown and delays the report, since then the
        // report waits for the pane.
        if (!(showParameterPanel && attr != null && attr.isDelayPlaying())) {
            writer.print("<div class=\"loading\">" + Inter.getLocText("FR-Engine-Loading") + "</div>");
        }
    }

    /** Adds the sheet's tab, its name and index, to the sheets of the loading page. */
    public static void executeSheetName(Repository repo, String name, JSONArray sheets, int index) throws JSONException {
        sheets.put(new JSONObject().put("name", name).put("index", index));
    }
}
