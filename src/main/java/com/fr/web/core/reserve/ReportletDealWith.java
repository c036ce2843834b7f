/*
 * Routes report-web requests to one of three outputs: an export through a format-specific provider
 * or ExportService, an offline write page, or the rendered report page. Both public entry points
 * first get a session ID and return silently if it is null or not registered. Only
 * dealWithReportlet runs the optional pretreatment extension and checks the format and
 * isWriteOfflinePage parameters. Page output looks up the session's ReportSessionIDInfor and then
 * branches by device: mobile clients get one JSON object, other clients get HTML that the Actor
 * builds from a map enriched with locale, build number and extension script and style snippets.
 */
package com.fr.web.core.reserve;

import com.fr.base.FRContext;
import com.fr.base.OfflineUtils;
import com.fr.base.parameter.ParameterUI;
import com.fr.general.GeneralUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.TemplateWorkBook;
import com.fr.main.parameter.ReportParameterAttr;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.fun.FormatActionProvider;
import com.fr.report.fun.ReportPretreatmentProcessor;
import com.fr.report.mobile.ElementCaseMobileAttr;
import com.fr.report.stable.fun.Actor;
import com.fr.stable.ActorFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.JavaScriptPlaceHolder;
import com.fr.stable.fun.StylePlaceHolder;
import com.fr.stable.web.Weblet;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.ReportWebUtils;
import com.fr.web.core.SessionDealWith;
import com.fr.web.reportlet.EmbeddedTplReportlet;
import com.fr.web.utils.WebUtils;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * report-web的整个输出模块
 */
public class ReportletDealWith {

	// 客户端缓存的有效时间
	private static int CACHEEXPIRES = -10;
	
	private ReportletDealWith(){}
	
	/**
	 * Entry point for a normal reportlet request; the format parameter takes priority over
	 * isWriteOfflinePage, and the page is rendered only when neither is present.
	 */
	public static void dealWithReportlet(HttpServletRequest req, HttpServletResponse res, Weblet weblet) throws Exception{
		//建立session
		String sessionID = SessionDealWith.generateSessionID(req, res, weblet);
		if(sessionID == null || !SessionDealWith.hasSessionID(sessionID)){
			return;
		}

        // The pretreatment extension is optional and sees the request before any output branch
        // runs, so it can act on the session for all three paths.
        ReportPretreatmentProcessor processor = (ReportPretreatmentProcessor) ExtraReportClassManager.getInstance().getSingle("ReportPretreatmentProcessor");
        if(processor != null){
            processor.process(req, res, sessionID);
        }
        if(WebUtils.getHTTPRequestParameter(req, "format") != null) {//如果是需要导出报表格式，走另外一个出口
            // A provider registered for this format value takes the whole request; only when none
            // matches does the built-in ExportService run.
            FormatActionProvider processGetReq =  FormatActionFactory.getReqProcessor(WebUtils.getHTTPRequestParameter(req, "format"));
            if(processGetReq != null){
                processGetReq.doAction(req, res);
            } else {
                // The embed flag is true only for the exact string "true", so a missing or
                // differently cased __embed__ counts as false.
                ExportService.dealWithExport(req, res, sessionID, "true".equals(WebUtils.getHTTPRequestParameter(req, "__embed__")));
            }
        } else if(WebUtils.getHTTPRequestParameter(req, "isWriteOfflinePage") != null){
            // The session ID is wrapped into a JSON-style string, e.g. abc becomes
            // {sessionID:"abc"}.
            OfflineUtils.offlineWrite(req, res, WebUtils.createPrintWriter(res), "{sessionID:\"" + sessionID + "\"}");
        }else {
        	dealWithPageHtml(req, res, sessionID, ActorFactory.getActor(req));
		}
	}
	
	/**
	 * Embedded templates skip the pretreatment, export and offline branches and go straight to
	 * page output with the reportlet's own actor.
	 */
	public static void dealWithEmbeddedReportlet(HttpServletRequest req, HttpServletResponse res, EmbeddedTplReportlet reportlet) throws Exception{
		//建立session
		String sessionID = SessionDealWith.generateSessionID(req, res, reportlet);
		if(sessionID == null || !SessionDealWith.hasSessionID(sessionID)){
			return;
		}
		dealWithPageHtml(req, res, sessionID, reportlet.getActor());
	}

	/**
	 * 生成页面html
	 */
	private static void dealWithPageHtml(HttpServletRequest req, HttpServletResponse res, String sessionID, Actor actor) throws Exception{
		// A session ID can pass hasSessionID yet have no info object here; in that case nothing is
		// written.
		ReportSessionIDInfor infor = (ReportSessionIDInfor) SessionDealWith.getSessionIDInfor(sessionID);
		if (infor == null) {
			return;
		}

		if(WebUtils.getDevice(req).isMobile()){
			dealWithMobile(req, res, infor, actor);
		} else {
			dealWithHtml(req, res, infor, actor);
		}
	}

	/**
	 * 手机端导出模板
	 */
	private static void dealWithMobile(HttpServletRequest req, HttpServletResponse res, ReportSessionIDInfor infor, Actor actor) throws Exception {
		PrintWriter writer = WebUtils.createPrintWriter(res);
		JSONObject jo = new JSONObject();

		// Mobile attributes come from the session's own actor, not from the actor argument.
		Actor temp = infor.getActor();

		jo.put("fitConfig", getFitConfigJson(infor));

		JSONObject reportAttr = temp.createReportWebAttr4Mobile(req, infor);
		if (reportAttr != null) {
			jo.put("reportAttr", reportAttr);
		}

		jo.put("sessionid", infor.getSessionID());

		int reportSize = infor.getReportCount();

		// The sheets array is added only for two or more reports; with one report the key is
		// absent, and null names are skipped, so the array can be shorter than reportSize.
		if (reportSize > 1) {
			JSONArray sheets = new JSONArray();
			jo.put("sheets", sheets);
			for (int i = 0; i < reportSize; i++) {
				String sheetName = infor.getReportName(i);
				if (sheetName != null) {
					sheets.put(sheetName);
				}
			}
		}

		ReportParameterAttr parameterAttr = getReportParameterAttr(infor);
		ReportRepositoryDeal repository = new ReportRepositoryDeal(req, infor);
		final boolean showParam = ReportWebUtils.isShowParameterPanel(repository);

		// Parameter settings are written only when the panel is to be shown and the workbook
		// defines parameter attributes; the UI then adds its mobile widgets directly into jo.
		if (showParam && parameterAttr != null) {
			jo.put("delay", parameterAttr.isDelayPlaying());
			jo.put("isShowWindow", parameterAttr.isShowWindow());

			ParameterUI ui = parameterAttr.getParameterUI();
			if (ui != null) {
				ui.executeMobileParaWidgets(repository, jo);
			}
		}

		writer.print(jo);

		writer.flush();
		writer.close();
	}

	private static JSONObject getFitConfigJson(ReportSessionIDInfor infor) throws JSONException{
		JSONObject fitConfig = JSONObject.create();

		// A null session or a template without mobile attributes yields an empty object, so
		// fitConfig is always present in the mobile JSON.
		if(infor == null){
			return fitConfig;
		}

		ElementCaseMobileAttr ecAttr = infor.getContextBook().getReportMobileAttr();
		if(ecAttr == null){
			return fitConfig;
		}
		fitConfig.put("horFit", ecAttr.getHorziontalAttr().getState());
		fitConfig.put("verFit", ecAttr.getVerticalAttr().getState());

		return fitConfig;
	}

	/**
	 * Returns null when the session has no workbook definition, which the mobile path treats as
	 * having no parameters.
	 */
	private static ReportParameterAttr getReportParameterAttr(ReportSessionIDInfor infor) {
		TemplateWorkBook book = infor.getWorkBookDefine();
		return book == null ? null : book.getReportParameterAttr();
	}

	/**
	 * 获取报表的html文本，并写到response里面
	 */
	private static void dealWithHtml(HttpServletRequest req, HttpServletResponse res, ReportSessionIDInfor infor, Actor actor){
		// The actor supplies the base template context; the entries below are added to the same
		// map before flushHtml reads it.
		Map paras = actor.createContext4Tpl(req, infor);

		//不使用缓存
		makeSureNotUseCacheWhenBack(res);

		// A locale stored among the session parameters wins over the request's fr_locale; if
		// neither exists the entry is null.
		String fr_locale = (String)infor.getParameterValue("fr_locale");
		if(StringUtils.isNotEmpty(fr_locale)){
			paras.put("__fr_locale__", fr_locale);
		} else {
			paras.put("__fr_locale__", WebUtils.getHTTPRequestParameter(req, "fr_locale"));
		}

		// The build number is passed to the template as __v__.
		paras.put("__v__", GeneralUtils.readBuildNO());

        // Empty placeholder strings are not put into the map, so the template sees PageScript or
        // PageStyle only when an extension supplies content.
        String scriptPlaceHolder = createScriptPlaceHolderString();
        if (StringUtils.isNotEmpty(scriptPlaceHolder)) {
            paras.put("PageScript", scriptPlaceHolder);
        }

        String stylePlaceHolder = createStylePlaceHolderString();
        if (StringUtils.isNotEmpty(stylePlaceHolder)) {
            paras.put("PageStyle", stylePlaceHolder);
        }
		try {
			// Rendering errors are logged and not rethrown, so the caller returns normally even
			// when the page is incomplete.
			actor.flushHtml(req, res, paras, infor);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

    /**
     * Concatenates the content of every registered script placeholder in the set's iteration
     * order; with none registered the result is an empty string.
     */
    private static String createScriptPlaceHolderString() {
        StringBuilder builder = new StringBuilder();
        for (JavaScriptPlaceHolder placeHolder : (Set<JavaScriptPlaceHolder>) (Set) ExtraReportClassManager.getInstance().getArray("JavaScriptPlaceHolder")) {
            builder.append(placeHolder.placeHolderContent());
        }
        return builder.toString();
    }

    /**
     * Same as the script version but for style placeholders.
     */
    private static String createStylePlaceHolderString() {
        StringBuilder builder = new StringBuilder();
        for (StylePlaceHolder placeHolder : (Set<StylePlaceHolder>) (Set) ExtraReportClassManager.getInstance().getArray("StylePlaceHolder")) {
            builder.append(placeHolder.placeHolderContent());
        }
        return builder.toString();
    }

	/**
	 * 不使用缓存
	 * @param response  response
	 */
	private static void makeSureNotUseCacheWhenBack(HttpServletResponse response) {
		//在ie下的缓存
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		//使有效日期为比较早的日期，这样服务器端页面不管页面上的修改日期是什么在服务器端本次都不使用缓存.
		response.setDateHeader("Expires", CACHEEXPIRES);
	}
}
