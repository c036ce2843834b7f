/*
 * Builds the template variables for web report pages and the JSON trees of reportlet files. The
 * context4 methods all start from a common map holding the charset, session id, title, first
 * sheet's paper size, CSS and JS links and chart map sources. Edit pages add sheet titles,
 * parameter panel config and background; policy pages add panel config, loading markup, toolbar
 * JSON and a rendered script. policyMap4Tpl first lets session helpers store write stash data
 * under "stash_data", then builds toolbars, where a process task may replace that stash, and only
 * then imports the stash into write sheets, so this order matters. The file-tree methods keep
 * directories and cpt or frm templates, sort directories first by lowercase name, and turn each
 * level recursively into tree nodes with generated ids.
 */
package com.fr.web.core;

import com.fr.base.ChartPreStyleServerManager;
import com.fr.base.ConfigManager;
import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.TemplateUtils;
import com.fr.base.Utils;
import com.fr.base.platform.PlatformProvider;
import com.fr.file.filetree.FileNode;
import com.fr.file.filetree.FileNodeFilter;
import com.fr.file.filetree.IOFileNodeFilter;
import com.fr.form.ui.ToolBar;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.TemplateWorkBook;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.core.ReportUtils;
import com.fr.report.fun.ReportSessionHelpProvider;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.button.page.First;
import com.fr.report.web.button.page.Last;
import com.fr.report.web.button.page.Next;
import com.fr.report.web.button.page.PageNavi;
import com.fr.report.web.button.page.Previous;
import com.fr.script.Calculator;
import com.fr.script.CalculatorMap;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;
import com.fr.web.RTypeService;
import com.fr.web.RepositoryHelper;
import com.fr.web.utils.WebUtils;
import com.fr.write.ProcessProvider;
import com.fr.write.StashDataProvider;
import com.fr.write.cal.WB;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ReportWebUtils {

    /**
     * Matches template files by extension: this one accepts ".cpt", the public one below accepts
     * ".frm" and ".form"; needToAddNode applies them.
     */
    private static final FileNodeFilter CPT_FILTER = new IOFileNodeFilter(new String[]{".cpt"});
    public static final FileNodeFilter FRM_FILTER = new IOFileNodeFilter(new String[]{".frm", ".form"});

    /**
     * Holds only static helpers, so no instances are made.
     */
    private ReportWebUtils() {
    }

    /**
     * Page view uses the policy pane with the session's own actor and no extra entries.
     */
    public static Map<String, Object> context4PageTpl(HttpServletRequest req, ReportSession ws) {
        return context4PolicyPaneTpl(req, ws, null);
    }

    public static Map<String, Object> context4EditTpl(HttpServletRequest req, ReportSessionIDInfor ws) {

        Map<String, Object> reportlets = context4CommonPaneTpl(req, ws);

        ReportRepositoryDeal deal = new ReportRepositoryDeal(req, ws);

        //sheets
        try {
            // If reading the sheet count or names throws, the "sheets" entry is left out and only
            // logged; the other entries are still filled.
            int count = ws.getReportCount();

            JSONArray jo = new JSONArray();

            for (int i = 0; i < count; i++) {
                jo.put(new JSONObject().put("title", ws.getReportName(i)));
            }

            reportlets.put("sheets", jo);
        } catch (Exception exception) {
            FRContext.getLogger().error(exception.getMessage(), exception);
        }

        //param
        try {
            // The panel is shown unless the request passes __pi__=false, see isShowParameterPanel.
            reportlets.put("param", RTypeService.config4ParameterPanel(deal, isShowParameterPanel(deal)));
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }

        //browserBgJSON
        reportlets.put("browserbg", BaseHTMLWriterUtils.jsonBackground(ReportUtils.getBrowserBackgroundFromWorkBook(ws.getContextBook()), deal));

        return reportlets;
    }

    //editor common
    public static Map<String, Object> context4CommonPaneTpl(HttpServletRequest req, ReportSession ws) {
        // A null session yields an empty map, with none of the keys below.
        Map<String, Object> reportlets = new HashMap<String, Object>();
        if (ws == null) {
            return reportlets;
        }

        //charset
        reportlets.put("charset", ConfigManager.getProviderInstance().getServerCharset());

        //sessionID
        reportlets.put("sessionID", ws.getSessionID());

        //title
        reportlets.put("reportlet_title", ws.getWebTitle());

        //整个页面的宽高度
        reportlets.put("reportlet_paperwidth", getReportWidthPixI(ws) + "");
        // Both sizes are doubles turned into strings, so a width of 816 pixels is stored as
        // "816.0".
        reportlets.put("reportlet_paperheight", getReportHeightPixI(ws) + "");

        // The calculator is built over the map filled so far, so link expressions can resolve
        // charset, sessionID, title and paper sizes by name.
        Calculator c = Calculator.createCalculator();
        c.pushNameSpace(ParameterMapNameSpace.create(reportlets));

        //cssLink
        reportlets.put("csslink", WebUtils.getCSSLinks(c, ws.getContextBook()));

        //jsLink
        reportlets.put("jslink", WebUtils.getJSLinks(c, ws.getContextBook()));

        reportlets.put("Baidu",ChartPreStyleServerManager.getProviderInstance().findBaiduSource());

        reportlets.put("Google",ChartPreStyleServerManager.getProviderInstance().findGoogleSource());

        return reportlets;
    }

    /**
     * Paper height of the first report at 96 dots per inch; a book without reports gives 0 rather
     * than failing on getReport(0).
     */
    private static double getReportHeightPixI(ReportSession ws) {
        if (ws.getContextBook().getReportCount() == 0) {
            return 0;
        }
        return ReportUtils.getReportSettings(ws.getContextBook().getReport(0)).getPaperSetting().getPaperSize().getHeight().toPixI(96);
    }

    /**
     * 返回的是像素.
     *
     * @param ws WorkSheetSeession
     * @return double
     */
    private static double getReportWidthPixI(ReportSession ws) {
        // Same as the height: first report only, 96 dots per inch, 0 when the book has no reports.
        if (ws.getContextBook().getReportCount() == 0) {
            return 0;
        }
        return ReportUtils.getReportSettings(ws.getContextBook().getReport(0)).getPaperSetting().getPaperSize().getWidth().toPixI(96);
    }

    //report
    public static Map<String, Object> context4PolicyPaneTpl(HttpServletRequest req, ReportSession session, Actor a) {
        return context4PolicyPaneTpl(req, session, a, null);
    }

    /**
     * Order of filling: common entries, then policy entries, then extraMap, so extraMap wins on
     * any duplicate key; the script is rendered last so it sees all of them.
     */
    public static Map<String, Object> context4PolicyPaneTpl(HttpServletRequest req, ReportSession session, Actor a, Map<String, Object> extraMap) {

        Map<String, Object> reportlets = context4CommonPaneTpl(req, session);

        Calculator c = Calculator.createCalculator();
        // The toolbar JSON conversion later receives this calculator, which carries the context
        // book under the Report class key.
        c.setAttribute(Report.class, session.getContextBook());

        // An explicitly passed actor takes precedence over the session's own one.
        Actor act = a == null ? session.getActor() : a;

        try {
            // The session must also be a SessionIDInfor, or this cast throws ClassCastException,
            // which the IOException handler below does not catch.
            ReportRepositoryDeal deal = new ReportRepositoryDeal(req, (SessionIDInfor) session);

            Map<String, Object> set =
                    policyMap4Tpl(deal, act, c, req);
            reportlets.putAll(set);

            //补充额外传入的参数
            if (extraMap != null) {
                reportlets.putAll(extraMap);
            }

            // Chooses the script template by the same test as dealWithToolbar, so the toolbar
            // script is used exactly when "toolbar_conf" was produced.
            if (isNeedToolbar(deal)) {
                reportlets.put("script", TemplateUtils.renderTemplate("/com/fr/web/core/tpl/tpl_script.js", reportlets));
            } else {
                reportlets.put("script", TemplateUtils.renderTemplate("/com/fr/web/core/tpl/tpl_script_without_toolbar.js", reportlets));
            }
        } catch (IOException e) {
            // On a rendering failure the map is still returned, just without a "script" entry.
            FRContext.getLogger().error(e.getMessage(), e);
        }

        return reportlets;
    }

    /**
     * The toolbar shows unless __showtoolbar__ is "false" in any case, e.g. "FALSE" hides it; a
     * valid process-task request shows it even then.
     */
    private static boolean isNeedToolbar(Repository rep) {
        return !"false".equalsIgnoreCase(rep.getHTTPRequestParameter("__showtoolbar__")) || isReportProcess(rep.getHttpServletRequest());
    }

    /**
     * Builds the actor-dependent page entries; the steps at the end run in a fixed order because
     * each reads or replaces the session's "stash_data" attribute.
     */
    public static Map<String, Object> policyMap4Tpl(Repository rep, Actor a, Calculator c, HttpServletRequest req) {

        Map<String, Object> map = new HashMap<String, Object>();

        SessionIDInfor si = RepositoryHelper.getSessionIDInfor(rep);
        // Any value of __isdebug__, even an empty one, turns on indented JSON output below.
        boolean isdes = si.getParameterValue("__isdebug__") != null;

        // __cutpage__ is put even when there is no actor, so the template can always read it.
        map.put("__cutpage__", Utils.objectToString(si.getParameterValue("__cutpage__")));

        // Without an actor only __cutpage__ is returned: no panel, loading, session, toolbar or
        // stash handling.
        if (a == null) {
            return map;
        }

        JSONObject panel_config = null;
        try {
            // If panelConfig throws, panel_config stays null and "panel_config" becomes an empty
            // string.
            panel_config = a.panelConfig(rep);
            panel_config.put("type", a.panelType());
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage());
        }

        String pc = null;
        try {
            // Debug mode indents by 4 spaces for readability; otherwise the compact form is used.
            pc = isdes ? ( panel_config == null ? "" : panel_config.toString(4)): ( panel_config == null ? "" : panel_config.toString());
        } catch (JSONException e) {
            // Reached only when panel_config is non-null, since the null case never calls
            // toString; falls back to the compact form.
            pc = panel_config.toString();
        }

        map.put("panel_config", pc);

        // Stored as the string "true" or "false".
        map.put("__pi__", String.valueOf(isShowParameterPanel(rep)));

        // 加载等待
        final StringWriter sw = new StringWriter();
        // The loading markup is written into an in-memory buffer; if writing throws, whatever was
        // written before the failure is still stored.
        PrintWriter pw = new PrintWriter(sw);
        try {
            RTypeService.dealWithLoading(rep, pw,a, isShowParameterPanel(rep));
        } catch (Exception exception) {
            FRContext.getLogger().error(exception.getMessage(), exception);
        }
        map.put("loading", sw.getBuffer().toString());

        // Session step first: it may set "stash_data" from the write stash provider.
        dealWithSession(rep, a, req, c, map, isdes);

        // 输出工具条的内容.
        dealWithToolbar(rep, a, req, c, map, isdes);

        // Runs last so that a stash set by a process task during toolbar building replaces the
        // write stash before import.
        importStashData(rep);

        return map;
    }

    /**
     * The stash the page is opened with (a write page's or a task's, see above) comes back into its
     * write sheets: the entries, and the rows added or deleted.
     */
    private static void importStashData(Repository rep) {
        // Requires the session to be a ReportSessionIDInfor, or the cast throws.
        ReportSessionIDInfor sif = (ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(rep);
        String stash = (String) sif.getAttribute("stash_data");
        // No stash attribute means nothing to restore.
        if (stash == null) {
            return;
        }
        try {
            // The stash is a JSON array with one object per sheet, matched to the sheet to show by
            // index; only WB sheets import it.
            JSONArray sheets = new JSONArray(stash);
            for (int i = 0; i < sheets.length(); i++) {
                ResultReport report = sif.getReport2Show(i);
                if (report instanceof WB) {
                    // Each object must have the keys cvs, rs, irs, drs and cvst; a missing key
                    // throws, is logged, and stops import for the remaining sheets.
                    JSONObject sheet = sheets.getJSONObject(i);
                    ((WB) report).importStashData(sheet.getJSONObject("cvs"), sheet.getJSONArray("rs"), sheet.getJSONArray("irs"),
                            sheet.getJSONArray("drs"), sheet.getJSONObject("cvst"));
                }
            }
        } catch (JSONException e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Stores the write stash and lets every registered session helper work on the repository.
     */
    private static void dealWithSession(Repository rep, Actor a, HttpServletRequest req, Calculator calculator, Map<String, Object> map, boolean isdes) {
        //暂存数据
        StashDataProvider sdp = (StashDataProvider) StableFactory.getMarkedObject("write_stash", StashDataProvider.class);
        // Without a provider registered as "write_stash" the stash attribute is left as it was.
        if (sdp != null) {
            SessionIDInfor sif = RepositoryHelper.getSessionIDInfor(rep);
            ((ReportSessionIDInfor) sif).setAttribute("stash_data", sdp.getStashData(rep));
        }

        //工作簿处理
        Set<ReportSessionHelpProvider> sheetHelpProviders = ExtraReportClassManager.getInstance().getArray("ReportSessionHelpProvider");
        // Each registered ReportSessionHelpProvider receives the repository in turn.
        for (ReportSessionHelpProvider provider : sheetHelpProviders) {
            provider.dealWithSession(rep);
        }
    }

    private static void dealWithToolbar(Repository rep, Actor a, HttpServletRequest req, Calculator calculator, Map<String, Object> map, boolean isdes) {
        // Without a toolbar "toolbar_conf" is not put at all.
        if (isNeedToolbar(rep)) {
            ToolBarManager[] manager = makeToolbarManager(rep, a, req);

            JSONArray jsonArray = new JSONArray();
            // A null manager array produces the empty JSON array "[]".
            for (int i = 0; (manager != null) && (i < manager.length); i++) {
                jsonArray.put(manager[i].toJSONConfig(rep, calculator)); //转换到最终的JSON对象
            }
            String tc = null;
            try {
                // Indented by 4 spaces in debug mode, compact otherwise.
                tc = isdes ? jsonArray.toString(4) : jsonArray.toString();
            } catch (JSONException e) {
                tc = jsonArray.toString();
            }
            map.put("toolbar_conf", tc);
        }
    }

    private static ToolBarManager[] makeToolbarManager(Repository rep, Actor a, HttpServletRequest req) {
        // The actor's own toolbars are the result whenever the try block below fails.
        ToolBarManager[] custoolmanagers = a.toolbarManagers(rep);

        // Any exception in this block is discarded and the actor's toolbars are returned
        // unchanged.
        try {
            List<ToolBarManager> list = new ArrayList();

            boolean pageWrite = ReportWebUtils.isWriteByPage(req);

            boolean processState = ReportWebUtils.isReportProcess(req);

            ProcessProvider provider = (ProcessProvider) StableFactory.getMarkedInstanceObjectFromClass("processBridge", ProcessProvider.class);

            if (custoolmanagers != null) {
                Collections.<ToolBarManager>addAll(list, custoolmanagers);
            }
            if (processState && provider != null) {//为当前流程报表情况下，判断有没有特色的报表流程的功能按钮。
                // A missing or non-numeric __processtaskid__ makes Long.parseLong throw
                // NumberFormatException, which ends in the catch below.
                long currentprocesstaskid = Long.parseLong(WebUtils.getHTTPRequestParameter(req, "__processtaskid__"));
                // __allprocesstaskid__ must parse as well, or the same catch is reached.
                Long.parseLong(WebUtils.getHTTPRequestParameter(req, "__allprocesstaskid__"));
                // The task authority string is passed to the provider as the flow name.
                String flowName = provider.getTaskAuthority(currentprocesstaskid);
                // With no actor toolbars the single default process toolbar is returned directly,
                // skipping page-write buttons and the process stash.
                if (custoolmanagers == null) {
                    return new ToolBarManager[]{provider.createDefaultReportProcessToolbar(flowName, currentprocesstaskid)};
                }
                ReportWebUtils.dealReportProcessToolbar(rep, custoolmanagers, list, provider, flowName, currentprocesstaskid);
                // May replace the session's "stash_data" with the task's stash.
                ReportWebUtils.dealProcessStashData(rep, currentprocesstaskid, provider);
            }

            //按页填报时，在第一个工具栏前面加上翻页按钮
            if (pageWrite && !list.isEmpty()) {
                // Works on a clone so the actor's own manager is not altered by the added buttons.
                ToolBarManager nmanage = (ToolBarManager) ((ToolBarManager) list.get(0)).clone();
                ReportWebUtils.modifyWriteByPageToolbar(nmanage);
                list.set(0, nmanage);
            }

            custoolmanagers = list.toArray(new ToolBarManager[list.size()]);
        } catch (Exception e) {
        }
        return custoolmanagers;
    }

    /**
     * True only when __processtaskid__ is present, a "processBridge" provider exists, and it
     * accepts the user for that task; a non-numeric id throws NumberFormatException to the caller.
     */
    private static boolean isReportProcess(HttpServletRequest req) {
        ProcessProvider provider = (ProcessProvider) StableFactory.getMarkedInstanceObjectFromClass("processBridge", ProcessProvider.class);
        String para = WebUtils.getHTTPRequestParameter(req, "__processtaskid__");

        return (para != null && provider != null) && provider.isValidTaskUser(req, Long.parseLong(para));
    }

    /**
     * For example op=write with __cutpage__=v gives true; op=view gives true only if the platform
     * provider counts the request as a report entry.
     */
    private static boolean isWriteByPage(HttpServletRequest req) {
        String cutpage = WebUtils.getHTTPRequestParameter(req, "__cutpage__");
        if (cutpage == null) {
            return false;
        }

        final String op = WebUtils.getHTTPRequestParameter(req, "op");
        final PlatformProvider provider = (PlatformProvider) StableFactory
                .getMarkedObject("PlatformProvider", PlatformProvider.class);

        final boolean isWriteOrEntryRequest = ComparatorUtils.equals(op, "write")
                || (provider != null && provider.isReportEntryRequest(req));

        return isWriteOrEntryRequest && ComparatorUtils.equals(Utils.objectToString(cutpage), "v");
    }

    private static void dealReportProcessToolbar(Repository rep, ToolBarManager[] custoolmanagers, List<ToolBarManager> list,
                                                 ProcessProvider provider, String popedom, long taskid) {
        // If the provider does not adjust the toolbars itself, its default process toolbar is
        // appended to the list.
        if (!provider.modifyToolbar(custoolmanagers, list, popedom, taskid)) {
            list.add(provider.createDefaultReportProcessToolbar(popedom, taskid));
        }
    }

    private static void dealProcessStashData(Repository rep, long taskid, ProcessProvider provider) throws Exception {
        String processtash = provider.getStashData(rep, taskid);
        // A task without stash leaves the current "stash_data" untouched.
        if (processtash == null) {
            return;
        }
        SessionIDInfor sif = RepositoryHelper.getSessionIDInfor(rep);
        ((ReportSessionIDInfor) sif).setAttribute("stash_data", processtash);
    }

    /**
     * 处理流程报表的工具栏.
     *
     * @param rep
     * @param toolbars
     * @param list
     * @param currentstaskid
     * @param allprocesstaskid
     */
    public static void dealReportProcessToolbar(Repository rep, ToolBarManager[] toolbars, List<ToolBarManager> list,
                                                long currentstaskid, long allprocesstaskid) {
        // Looks the provider up itself, then delegates to the private overload with the current
        // task id.
        ProcessProvider provider = (ProcessProvider) StableFactory.getMarkedInstanceObjectFromClass("processBridge", ProcessProvider.class);
        String flowName = provider.getTaskAuthority(currentstaskid);
        dealReportProcessToolbar(rep, toolbars, list, provider, flowName, currentstaskid);
    }



    private static void modifyWriteByPageToolbar(ToolBarManager nmanage) {
        ToolBar bar = nmanage.getToolBar();
        // Calls run from Last back to First; with each widget placed ahead of the earlier ones,
        // the bar reads First, Previous, PageNavi, Next, Last before its original widgets.
        bar.addWidgetAhead(new Last());
        bar.addWidgetAhead(new Next());
        bar.addWidgetAhead(new PageNavi());
        bar.addWidgetAhead(new Previous());
        bar.addWidgetAhead(new First());

    }


    /**
     * Template parameter defaults are loaded first and then overridden by the given map, e.g.
     * default a=1 with map a=2 gives a=2.
     */
    public static Map dealWithReportParameters(TemplateWorkBook wb, Map map) {
        Map m = null;
        Parameter[] ps = wb == null ? null : wb.getParameters();

        if (map == null) {
            if (ps == null || ps.length == 0) {
                // No map and no parameters returns the shared empty map, which cannot be modified.
                return Collections.EMPTY_MAP;
            }
            m = CalculatorMap.create(ps);
        } else {
            if (ps == null || ps.length == 0) {
                // A map but no parameters starts from an empty CalculatorMap before copying the
                // map in.
                m = new com.fr.script.CalculatorMap();
            } else {
                m = CalculatorMap.create(ps);
            }
            m.putAll(map);
        }
        return m;
    }

    /**
     * Only the exact, case-sensitive string "false" hides the panel; "FALSE" or a missing value
     * shows it.
     */
    public static boolean isShowParameterPanel(Repository rep) {
        String propArg = WebUtils.getHTTPRequestParameter(rep.getHttpServletRequest(),"__pi__");
        return !ComparatorUtils.equals(propArg, "false");
    }


    /**
     * 报表和表单创建编辑里面的reportlets树的过滤器(和浏览分开)
     *
     * @param filelets 文件结点
     * @param type     扩展名
     * @return FileNode[] 文件结点
     */
    public static FileNode[] filterAndSortFile(FileNode[] filelets, String type) {
        List nodeList = new ArrayList();

        // Substring checks, so a type such as "cpt,frm" enables both kinds of template.
        boolean createReportType = (type.indexOf("cpt") > -1);
        boolean createFormType = (type.indexOf("frm") > -1);

        for (int i = 0; i < filelets.length; i++) {
            if (needToAddNode(createReportType, createFormType, filelets, i)) {
                nodeList.add(filelets[i]);
            }
        }
        // Copies the kept nodes into an array so they can be sorted.
        FileNode[] nodes = new FileNode[nodeList.size()];
        Iterator it = nodeList.iterator();
        for (int i = 0; it.hasNext(); i++) {
            nodes[i] = (FileNode) it.next();
        }

        // Directories come before files; inside each group names compare after lowercasing, so "b"
        // sorts before "C".
        java.util.Arrays.sort(nodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 instanceof FileNode && o1 instanceof FileNode) {
                    FileNode a1 = (FileNode) o1;
                    FileNode a2 = (FileNode) o2;
                    int i = 0;
                    if (a1.isDirectory()) {
                        if (a2.isDirectory()) {
                            i = a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
                        } else {
                            return -1;
                        }
                    } else {
                        if (a2.isDirectory()) {
                            return 1;
                        } else {
                            i = a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
                        }
                    }
                    return i;
                }
                return -1;
            }
        });
        return nodes;
    }

    private static boolean needToAddNode(boolean createReport, boolean createForm, FileNode[] filelets, int i) {
        // Directories are always kept so the tree can still be browsed into them.
        if ((filelets[i]).isDirectory()) {
            return true;
        }
        if (createReport && CPT_FILTER.accept(filelets[i])) {
            return true;
        }
        if (createForm && FRM_FILTER.accept(filelets[i])) {
            return true;
        }
        return false;
    }


    public static JSONArray getAllReportletsOfCurrentEnv(String fileNodePath, IdGenerator generator, String reportType) {
        return ReportWebUtils.getReportletsOfCurrentEnv(fileNodePath, generator, reportType);
    }


    /**
     * 选取reportlets目录下的t模板或cpt模板文件.
     *
     * @param fileNodeBasePath 路径树
     * @param generator        id
     * @param reportType       报表类型
     * @return JSONArray 表单json对象
     */
    public static JSONArray getReportletsOfCurrentEnv(String fileNodeBasePath, IdGenerator generator, String reportType) {
        // A failed listing is logged and treated like an empty directory.
        JSONArray jsonArray = new JSONArray();
        FileNode[] filelets = null;
        try {
            filelets = FRContext.getCurrentEnv().listFile(fileNodeBasePath);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        }

        if (filelets == null || filelets.length == 0) {
            return jsonArray;
        }
        return getReportletsOfCurrentEnv(filelets, generator, reportType);
    }


    /**
     * 选取reportlets目录下的t模板或cpt模板文件.
     *
     * @param filelets   json文件节点
     * @param reportType 报表形式
     * @return JSONArray 表关联
     */
    public static JSONArray getReportletsOfCurrentEnv(FileNode[] filelets, IdGenerator generator, String reportType) {
        JSONArray jsonArray = new JSONArray();
        // Each level is filtered and sorted before being converted.
        filelets = filterAndSortFile(filelets, reportType);
        String envNoRealPath;

        for (int i = 0; i < filelets.length; i++) {
            FileNode fileNode = filelets[i];
            // Strips "reportlets" plus one separator character, e.g. "reportlets/sales/a.cpt"
            // becomes "sales/a.cpt".
            envNoRealPath = fileNode.getEnvPath().substring("reportlets".length() + 1);
            JSONObject ob = new JSONObject();
            // The node joins the array before filling, so a JSONException leaves a partly filled
            // node in the result.
            jsonArray.put(ob);
            try {
                // Ids are drawn depth first: a directory gets its id before its children do.
                ob.put("id", generator.generateId());
                ob.put("text", fileNode.getName());
                ob.put("value", fileNode.getName());
                ob.put("path", envNoRealPath);

                ob.put("complete", true);
                ob.put("isexpand", false);

                ob.put("page", 1);
                ob.put("write", 1);
                ob.put("design", 1);

                if (fileNode.isDirectory()) {
                    ob.put("hasChildren", true);
                    // Recurses by listing the directory again through the environment, so each
                    // nested level is filtered and sorted the same way.
                    ob.put("ChildNodes", getReportletsOfCurrentEnv(fileNode.getEnvPath(), generator, reportType));
                }
            } catch (JSONException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
        return jsonArray;
    }
}
