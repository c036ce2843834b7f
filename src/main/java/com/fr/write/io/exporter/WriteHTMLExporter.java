/*
 * Packs one or more reports into a zip that can be filled in offline. Each report gets a root
 * folder holding an HTML page, an inc folder with one combined script, one stylesheet, images and
 * imported files, and a readme. The public export methods check the offline-write license, build a
 * ReportRepositoryDeal either from the current session or from a template path plus parameters,
 * and hand each one to putReport. putReport renders the page from JSON that describes every sheet:
 * its HTML, cells, dependencies, row and column maps, insert and delete records and verifiers. The
 * fields rootName, resourceList, jsList and configMap are state shared by all methods across one
 * export.
 */
package com.fr.write.io.exporter;

import com.fr.base.BaseUtils;
import com.fr.base.ConfigManager;
import com.fr.base.FRContext;
import com.fr.base.Formula;
import com.fr.base.IconManager;
import com.fr.base.OfflineUtils;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.ResultFormula;
import com.fr.base.TemplateUtils;
import com.fr.base.Utils;
import com.fr.base.present.DictPresent;
import com.fr.base.present.FormulaPresent;
import com.fr.base.present.Present;
import com.fr.data.Dictionary;
import com.fr.data.NetworkHelper;
import com.fr.data.impl.FormulaDictionary;
import com.fr.form.ui.ToolBar;
import com.fr.form.ui.Widget;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.general.Inter;
import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.io.exporter.AbstractAppExporter;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.page.PageSetProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.privilege.Authentication;
import com.fr.privilege.authentication.AuthenticationFactory;
import com.fr.report.ReportHelper;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.TemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.CellInsertPolicyAttr;
import com.fr.report.core.layer.PageContext;
import com.fr.report.core.layer.CellFormulaRelation;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.reserve.RelationElem;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.WriteECReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.button.write.AppendColumnRow;
import com.fr.report.web.button.write.AppendRowButton;
import com.fr.report.web.button.write.Clear;
import com.fr.report.web.button.write.DeleteColumnRow;
import com.fr.report.web.button.write.DeleteRowButton;
import com.fr.report.web.button.write.Redo;
import com.fr.report.web.button.write.Undo;
import com.fr.report.worksheet.CalculatableResWorkSheet;
import com.fr.report.write.ReportWriteAttr;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.CodeUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.StableUtils;
import com.fr.stable.WriteActor;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.html.Tag;
import com.fr.stable.web.Repository;
import com.fr.web.BaseHTMLWriterUtils;
import com.fr.web.Browser;
import com.fr.web.RTypeService;
import com.fr.web.RepositoryHelper;
import com.fr.web.ResourceHelper;
import com.fr.web.attr.ReportWebAttr;
import com.fr.web.core.HTMLStreamWriter;
import com.fr.web.core.HTMLWriter;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.core.ReportSession;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.ReportWebUtils;
import com.fr.web.core.Reportlet;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.reportcase.AbstractWebReportCase;
import com.fr.web.core.reportcase.WebElementReportCase;
import com.fr.web.data.DataAction;
import com.fr.web.reportlet.MultiTemplateReportlet;
import com.fr.web.request.AbstractReportletRequest;
import com.fr.web.utils.WebUtils;
import com.fr.write.WriteHTMLExporterProvider;
import com.fr.write.core.cal.BCE_Insert;
import com.fr.write.core.cal.BCE_WRITE;
import com.fr.write.web.chwriter.WriteOfflineCellWriter;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class WriteHTMLExporter extends AbstractAppExporter implements WriteHTMLExporterProvider {

    /**
     * Chunk size in bytes used when putResource copies a class-path resource into memory.
     */
    private static int BUFFER_LEN = 1024;
    /**
     * Zip entry names already written by putResource, so a resource referenced many times is
     * stored once; putReport clears it for each report.
     */
    private List resourceList = new ArrayList();
    /**
     * Script paths already inlined by addJavaScript or dealImportJs, so the same import is not
     * appended twice; putReport clears it for each report.
     */
    private List jsList = new ArrayList();
    /**
     * Top-level folder of the current report inside the zip; putReport replaces it before writing
     * any entry, and every entry path is built from it.
     */
    private String rootName = "GettingStarted";
    /**
     * Folder under the root that holds the script, stylesheet, imports and images; putResource
     * strips a prefix whose length is derived from this name.
     */
    private String incName = "inc";
    /**
     * Image folder name, used both inside inc and in paths relative to the stylesheet, which
     * itself sits in inc.
     */
    private String imageRootName = "images";
    /**
     * Separator between the fields of each insert or delete record built by collectDelInsRowArray.
     */
    private static String recordDelimiter = "-";
    /**
     * Extra keys copied into every report config by createReportConfig; the task-based export puts
     * "processConfig" here, and nothing clears it, so a value stays for later exports on the same
     * instance.
     */
    private Map<String, String> configMap = new HashMap<>();

    /**
     * 导出为html 压缩包
     *
     * @param outputStream 输出流
     * @param resultWorkBook 要生成的结果报表模型
     * @param reportSettingsProvider 报表分页配置
     * @param reportRepositoryDeal 报表存取库
     * @throws Exception 输出异常
     */
    @Override
    public void export(OutputStream outputStream,
                       ResultWorkBook resultWorkBook,
                       PageSetProvider reportSettingsProvider,
                       ReportRepositoryDeal reportRepositoryDeal, int[] sheetIndexes) throws Exception {
        // The result workbook, page settings and sheet indexes are ignored; everything is rebuilt
        // from the repository.
        export(outputStream, reportRepositoryDeal);
    }

    public void export(OutputStream outputStream, ReportRepositoryDeal repository) throws Exception {
        // Without a license that allows offline write, nothing is written and
        // RegistEditionException is thrown.
        if (VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.OFFLINE_WRITE.support()) {
            HttpServletRequest req = repository.getHttpServletRequest();
            // A "reportlets" request parameter means several templates are exported into one zip;
            // otherwise only the session's own report is exported.
            if (WebUtils.getHTTPRequestParameter(req, "reportlets") != null) {
                ReportSessionIDInfor sessionIDInfor = (ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repository);
                String templateName = sessionIDInfor.getBookPath();
                // With no book path the method returns before the zip is created, so nothing at
                // all is written to the stream.
                if (templateName == null) {
                    return;
                }
                // 根据reportlets参数使用MultiTemplateReportlet构造模版list
                List templateList = new ArrayList();
                List paraMapList = new ArrayList();
                List tobeRemovedgetKey = new ArrayList();

                // Fills templateList and paraMapList in parallel, so element i of one list belongs
                // with element i of the other; the loop below depends on that pairing.
                MultiTemplateReportlet.createReportsFromReportlets(templateName, templateList, tobeRemovedgetKey, paraMapList, AbstractReportletRequest.getInstance(req));

                // One zip holds every template; each putReport call places its report under its
                // own root folder named from that report's web title.
                ZipOutputStream zos = new ZipOutputStream(outputStream);
                for (int i = 0; i < templateList.size(); i++) {
                    // 根据模版路径和参数构造ReportRepositoryDeal
                    ReportRepositoryDeal deal = createRepositoryByReportPath(req, Utils.objectToString(templateList.get(i)), (Map) paraMapList.get(i));
                    // 放入zip包
                    putReport(deal, zos);
                }
                // Closing the zip writes its central directory; without it the archive cannot be
                // read.
                zos.flush();
                zos.close();
            } else {
                exportSingle(outputStream, repository);
            }
        } else {
            throw new RegistEditionException(VT4FR.OFFLINE_WRITE);
        }
    }

    /**
     * Wraps a single repository in a fresh zip and closes it, which also finishes the archive on
     * the caller's stream.
     */
    public void exportSingle(OutputStream outputStream, ReportRepositoryDeal repository) throws Exception {
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        putReport(repository, zos);
        zos.flush();
        zos.close();
    }

    /**
     * Empty body: this overload writes nothing to the stream.
     */
    public void export(OutputStream outputStream, ResultWorkBook resultWorkBook) throws Exception {

    }

    /**
     * Steps run in a fixed order: rootName is set first because every entry path depends on it,
     * and the helpers that build page fragments also write resource entries to zos as a side
     * effect. The HTML, script and stylesheet are therefore fully built in memory before their own
     * entries are opened.
     */
    private void putReport(ReportRepositoryDeal repository, ZipOutputStream zos) throws Exception {
        ReportSessionIDInfor sessionIDInfor = (ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repository);
        // Whitespace in the web title becomes underscores, e.g. the title "Sales Form" gives the
        // folder "Sales_Form" and the page "Sales_Form/Sales_Form.html".
        rootName = sessionIDInfor.getWebTitle().replaceAll("\\s", "_");
        // Entry names are encoded as GBK rather than the zip default, which matters for titles and
        // file names outside ASCII.
        zos.setEncoding("GBK");

        // Cleared for each report because stored resource names include rootName, so a
        // multi-report zip stores shared images again under each report's folder.
        resourceList.clear();
        jsList.clear();
        // 放入根文件夹
        zos.putNextEntry(new ZipEntry(rootName + "/"));
        // 得到HTML内容字节流
        Map parameterMap = new HashMap(sessionIDInfor.getParameterMap4Execute());
        // Each of these four calls also writes entries for the resources it finds, which is why
        // they all run before the HTML entry is opened.
        parameterMap.put("reportConfig", createConfig(sessionIDInfor, repository, zos));
        parameterMap.put("jsContent", createContentJs(sessionIDInfor, repository, zos));
        parameterMap.put("csslink", createImportCss(sessionIDInfor, zos));
        parameterMap.put("jslink", createImportJs(sessionIDInfor, zos));
        String DOCTYPE = "<" + "!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
        parameterMap.put("DOCTYPE", DOCTYPE);
        String htmlContent = TemplateUtils.renderTemplate("/com/fr/web/core/page_offline.html", parameterMap);
        // String.getBytes uses the platform default charset for the page bytes.
        byte[] html = htmlContent.getBytes();

        zos.putNextEntry(new ZipEntry(rootName + "/" + rootName + ".html"));
        zos.write(html);

        // 放入inc文件夹及js文件
        zos.putNextEntry(new ZipEntry(getFatherPath()));
        // Runs after createContentJs has filled jsList, so scripts already inlined into the page
        // content are not inlined again here.
        byte[] js = createJS(repository).getBytes();
        zos.putNextEntry(new ZipEntry(getFatherPath() + "finereport.js"));
        zos.write(js);

        // 放入css文件
        byte[] css = createCSS(zos, repository).getBytes();
        zos.putNextEntry(new ZipEntry(getFatherPath() + "finereport.css"));
        zos.write(css);
        // 放入搜索后的图片
        putOtherResource(zos);
    }

    /**
     * Exports the report of an existing session without the license check done by the other export
     * methods.
     */
    public void export(OutputStream os, HttpServletRequest req, SessionIDInfor sessionIDInfor) throws Exception {
        // The repository uses the 96 dpi screen resolution, as in createRepositoryByReportPath.
        ReportRepositoryDeal deal = new ReportRepositoryDeal(req, sessionIDInfor);
        exportSingle(os, deal);
    }

    /**
     * 根据 报表路径参数 直接构造ReportRepositoryDeal
     * 并根据ReportRepositoryDeal生成html包
     *
     * @param req  HttpServletRequest
     * @param templateName  报表路径
     * @throws Exception
     */
    public void export(OutputStream os, HttpServletRequest req, String templateName) throws Exception {
        // Passes -1 for both the task id and the user id, meaning no process task is attached.
        export(os, req, templateName, -1, -1);
    }

    /**
     * Builds the parameters that tie the exported form to a process task and user, then exports
     * one template through a freshly built repository.
     */
    public void export(OutputStream os, HttpServletRequest req, String templateName, long taskId, long userId) throws Exception {
        if (VT4FR.isLicAvailable(StableUtils.getBytes()) && VT4FR.OFFLINE_WRITE.support()) {
            Map parameterMap = new HashMap();
            parameterMap.put("REPORTLET", templateName);
            parameterMap.put("TASKID", taskId);
            parameterMap.put("USERID", userId);
            parameterMap.put("USERNAME", ProcessUtils.getUserName(userId));
            // If the task cannot be found or read, the error is swallowed: the export goes on
            // without NODEIDX, ROUTEIDX or a new processConfig entry.
            try {
                ProcessTaskImpl task = ProcessTaskImplDAO.getInstance().findByID(taskId);
                parameterMap.put("NODEIDX", task.getCurrentNodeIdx());
                parameterMap.put("ROUTEIDX", task.getCurrentRouteIdx());
                // Stored on the instance, so createReportConfig copies the task details into the
                // exported config.
                configMap.put("processConfig", task.createDetailedJSONObject().toString());
            } catch (Exception e) {
                // ignore
            }
            ReportRepositoryDeal deal = createRepositoryByReportPath(req, templateName, parameterMap);

            exportSingle(os, deal);
        } else {
            throw new RegistEditionException(VT4FR.OFFLINE_WRITE);
        }
    }

    /**
     * Builds a session for a template by path, outside the normal session store, so the export
     * does not need a report already open in the browser.
     */
    private ReportRepositoryDeal createRepositoryByReportPath(HttpServletRequest req, String templateName, Map parameterMap) throws Exception {
        Reportlet reportlet = ReportHelper.generateReportlet(templateName);
        // The client IP address serves as the session id of this short-lived session.
        String sessionID = WebUtils.getIpAddr(req);
        Map parameters = WebUtils.parameters4SessionIDInforContainMPCache(req);
        // The given map is applied last, so its keys win over request parameters of the same name,
        // e.g. REPORTLET always equals templateName.
        parameters.putAll(parameterMap);
        TemplateWorkBook contextBook = reportlet.createReport(AbstractReportletRequest.getInstance(req));

        String browser = Browser.resolve(req).toString();
        Authentication authentication = AuthenticationFactory.exAuth4CommonAccess(req);
        // A WriteActor makes the session render the report in write mode.
        ReportSessionIDInfor sessionInfo = new ReportSessionIDInfor(sessionID, parameters, contextBook, templateName, new WriteActor(), authentication, browser);

        return new ReportRepositoryDeal(req, sessionInfo);
    }

    /**
     * Builds the full JSON config: request data from createReportConfig plus a "lgps" array with
     * one object per sheet, in sheet order, each describing that sheet's HTML, cells,
     * dependencies, row and column maps, insert and delete records and verifiers.
     */
    private String createConfig(ReportSessionIDInfor sessionIDInfor, ReportRepositoryDeal repository, ZipOutputStream zos) throws Exception {
        JSONObject config = createReportConfig(sessionIDInfor, repository);
        JSONArray lgps = new JSONArray();
        WriteWorkBook wb = (WriteWorkBook) sessionIDInfor.getWorkBook2Show();
        // One calculator that carries the session parameters is shared by all sheets when
        // dictionary formulas are built in createBaseCells.
        Calculator calc = createCalculator(sessionIDInfor);
        for (int i = 0; i < wb.getReportCount(); i++) {
            WriteECReport tpl = wb.getWriteReport(i);
            JSONObject lgp = new JSONObject();
            JSONObject dependOnWhoMap = new JSONObject();
            JSONObject whoDependOnMap = new JSONObject();
            JSONArray dependOnColArray = new JSONArray();
            JSONArray dependOnRowArray = new JSONArray();
            JSONArray oriInsDelRowArr = new JSONArray();
            JSONArray deletedRows = new JSONArray();
            String sheetHtml = createContent(sessionIDInfor, repository, i);
            // Absolute resource URLs in the sheet HTML are rewritten to the relative "inc/images"
            // folder; the URL is attribute-encoded first because that is how it appears inside
            // HTML attributes, e.g. an encoded "<servlet>?op=resource&resource=/com/fr/a.gif"
            // becomes "inc/images/com/fr/a.gif".
            sheetHtml = sheetHtml.replaceAll(CodeUtils.attributeHtmlEncode(NetworkHelper.createServletURL(repository.getHttpServletRequest()) + "?op=resource&resource="), incName + "/" + imageRootName);
            // Scans the rewritten HTML for "inc/..." paths that contain "/com/fr" and writes each
            // referenced image into the zip.
            putResource(zos, sheetHtml, false);

            // 关系map
            collectDependenceConfig(tpl, whoDependOnMap, dependOnWhoMap);
            // 行列表
            collectColRowArray(tpl, dependOnColArray, dependOnRowArray);
            // 扩展插入删除行数
            collectDelInsRowArray(tpl, oriInsDelRowArr);
            // 删除行集合
            collectDeletedRows(tpl, deletedRows);

            lgp.put(OfflineUtils.HTML, sheetHtml);
            lgp.put(OfflineUtils.BASE_CELLS, createBaseCells(tpl, calc));
            lgp.put(OfflineUtils.RESULT_CELLS, createResultCells(tpl));
            lgp.put(OfflineUtils.DEPEND_ON_WHO, dependOnWhoMap);
            lgp.put(OfflineUtils.WHO_DEPEND_ON, whoDependOnMap);
            lgp.put(OfflineUtils.COL_ARRAY, dependOnColArray);
            lgp.put(OfflineUtils.ROW_ARRAY, dependOnRowArray);
            lgp.put(OfflineUtils.ORI_INS_ROW_ARR, oriInsDelRowArr);
            lgp.put(OfflineUtils.DELETED_ROWS, deletedRows);
            lgp.put(OfflineUtils.VERIFY, createVerify(tpl));
            lgps.put(lgp);
        }
        config.put("lgps", lgps);
        return config.toString();
    }

    /**
     * The calculator gets the session's execute parameters as a namespace so dictionary entries
     * can refer to them.
     */
    private Calculator createCalculator(ReportSessionIDInfor sessionIDInfor) {
        Calculator calc = Calculator.createCalculator();
        calc.pushNameSpace(ParameterMapNameSpace.create(sessionIDInfor.getParameterMap4Execute()));
        return calc;
    }

    private JSONObject createReportConfig(ReportSessionIDInfor sessionIDInfor, ReportRepositoryDeal repository) throws Exception {
        JSONObject config = new JSONObject();
        // Base request data for the offline page; keys added to configMap are applied last and
        // overwrite any key of the same name.
        config.put("requestURL", repository.getHttpServletRequest().getRequestURL());
        Object reportletName = sessionIDInfor.getParameterValue("reportlet");
        // Falls back to the REPORTNAME parameter when no "reportlet" parameter is set.
        config.put("reportlet", reportletName == null ? sessionIDInfor.getParameterValue("REPORTNAME") : reportletName);
        config.put("parameters", createParameters(sessionIDInfor));
        // The exported flag is true exactly when the server configuration reports shortcuts as
        // off.
        config.put("writeShortCuts", ConfigManager.getProviderInstance().isWriteShortCuts() == false);
        config.put("exportTime", new Date());
        for (String key : configMap.keySet()) {
            config.put(key, configMap.get(key));
        }
        return config;
    }

    /**
     * Renders sheet index as an HTML fragment: a frozen sheet goes through writeFrozenContent,
     * otherwise the whole report is clipped into one body div with background and floating items.
     * Editor markup is appended in both cases.
     */
    private String createContent(ReportSessionIDInfor sessionIDInfor, ReportRepositoryDeal repository, int index) {
        ECReport report2Show = (ECReport) sessionIDInfor.getReport2Show(index);
        Calculator.createCalculator().setAttribute(Report.class, report2Show);
        Tag sheetTag = new Tag("div").cls("sheet-container");
        HTMLWriter writer = HTMLStreamWriter.getInstance();
        WriteOfflineCellWriter cellWriter = new WriteOfflineCellWriter(repository, index, (WriteECReport) report2Show);
        AbstractWebReportCase awrc = new WebElementReportCase(report2Show, repository);
        // Non-null only when the sheet has a write frozen cell; see getFrozenColumnRow.
        ColumnRow cr = getFrozenColumnRow(report2Show);
        if (cr != null) {
            writer.writeFrozenContent(sheetTag, awrc, cr, index, cellWriter, repository);
        } else {
            // The clip rectangle starts at column 0, row 0 and spans every column and row, so the
            // full sheet is written.
            Tag clipTag = writer.clipReport2Html(awrc, new Rectangle(0, 0, awrc.getColumnCount(), awrc.getRowCount()), index, cellWriter, repository);
            // Width and height are kept at 1 or more, so an empty report still gets a 1px box for
            // its background and floating items.
            int width = Math.max(awrc.getColWidth(), 1);
            int height = Math.max(awrc.getRowHeight(), 1);

            Tag bodyTag = new Tag("div");
            if (ReportUtils.getReportSettings(report2Show).getBackground() != null) {
                BaseHTMLWriterUtils.writeBackground(bodyTag, ReportUtils.getReportSettings(report2Show).getBackground(), new Dimension(width, height), false, repository);
            }
            bodyTag.sub(clipTag);
            // The sheet container takes the rendered clip width so the page lays out at the
            // report's width.
            sheetTag.css("width", clipTag.getCss("width"));
            // 浮动元素嵌套在bodyTag中
            sheetTag.sub(bodyTag);
            // Floating items are placed inside bodyTag and sized against the same width and height
            // as the background.
            DataAction.dealWithFloatItems(report2Show, repository, width, height, bodyTag);
            bodyTag.css("width", width + "px").css("height", height + "px");
        }
        DataAction.__write_editor__with_EditComp(sheetTag, repository);
        return sheetTag.toHtml();
    }

    /**
     * Lists the template cell behind every result cell, keyed by template position. Many result
     * cells expanded from one template cell share that position, so cellList lets only the first
     * through; e.g. template A1 expanding to five rows gives one A1 entry. Each cell is cast to
     * BCE_WRITE, so every cell of a write report must be of that type.
     */
    private JSONObject createBaseCells(WriteECReport tpl, Calculator calc) throws Exception {
        JSONObject baseCells = new JSONObject();

        List cellList = new ArrayList();
        Iterator cellIt = tpl.cellIterator();
        while (cellIt.hasNext()) {
            CellElement cellElement = (CellElement) cellIt.next();
            TemplateCellElement ce = ((BCE_WRITE) cellElement).getBeFrom().get_ce_from();
            ColumnRow cr = ColumnRow.valueOf(ce.getColumn(), ce.getRow());
            if (cellList.contains(cr)) {
                continue;
            }
            cellList.add(cr);

            JSONObject cell = new JSONObject();
            Object value = ce.getValue();
            Present present = ce.getPresent();
            // Value, formula text, present value and present formula are all reduced by the
            // helpers below to strings, numbers or simple arrays the page can read.
            cell.put("cr", cr + "");
            cell.put("value", getValueForWeb(value));
            cell.put("formula", getFormulaForWeb(value));
            cell.put("presentValue", getValueForWeb(present));
            cell.put("presentFormula", getPresentFormula(cellElement, calc));
            cell.put("oriRowSpan", ce.getRowSpan());
            cell.put("oriColSpan", ce.getColumnSpan());

            // Expand parent and direction data is written only when the template cell has an
            // expand attribute; the page gets no such keys otherwise.
            CellExpandAttr cellExpandAttr = ce.getCellExpandAttr();
            if (cellExpandAttr != null) {
                cell.put("direction", cellExpandAttr.getDirection());
                cell.put("leftDefault", cellExpandAttr.isLeftParentDefault());
                cell.put("upDefault", cellExpandAttr.isUpParentDefault());
                cell.put("left", cellExpandAttr.getLeftParentColumnRow());
                cell.put("up", cellExpandAttr.getUpParentColumnRow());
            }

            // Insert policy and its default value are written only when the cell has one.
            CellInsertPolicyAttr cellInsertPolicyAttr = ce.getCellInsertPolicyAttr();
            if (cellInsertPolicyAttr != null) {
                cell.put("insertPolicy", cellInsertPolicyAttr.getInsertPolicy());
                cell.put("defaultInsertValue", cellInsertPolicyAttr.getDefaultInsertValue());
            }

            baseCells.put(cr + "", cell);
        }
        return baseCells;
    }

    /**
     * Lists every result cell by its result position with its web value; cells whose value reduces
     * to "" are left out to keep the JSON small, and a value JSONObject refuses is skipped
     * silently.
     */
    private JSONObject createResultCells(WriteECReport tpl) throws Exception {
        JSONObject resultCells = new JSONObject();

        Iterator cellIt = tpl.cellIterator();
        while (cellIt.hasNext()) {
            CellElement ce = (CellElement) cellIt.next();
            ColumnRow cr = ColumnRow.valueOf(ce.getColumn(), ce.getRow());

            JSONObject cell = new JSONObject();
            Object value = getValueForWeb(ce.getValue());
            if (!ComparatorUtils.equals(value, "")) {
                try {
                    cell.put("value", value);
                    resultCells.put(cr + "", cell);
                } catch (Exception e) {
                }
            }
        }
        return resultCells;
    }

    /**
     * Reduces a value to something the page can read: strings and numbers pass through, and
     * formulas are evaluated. A ResultFormula uses its stored result, or evaluates its transfer
     * content, before the formula itself is evaluated. Evaluation errors are logged and give "".
     * An FArray is kept only if it is non-empty and every element is a string or number, e.g. [1,
     * "a"] is kept while an array holding a date gives "". Null and every other type give "".
     */
    private Object getValueForWeb(Object value) {
        if (value instanceof String || value instanceof Number) {
            return value;
        }
        if (value instanceof Formula) {
            Object transferValue = null;
            try {
                if (value instanceof ResultFormula) {
                    ResultFormula rfVal = (ResultFormula) value;
                    if (rfVal.getResult() != null) {
                        transferValue = rfVal.getResult();
                    } else {
                        transferValue = Calculator.createCalculator().eval(rfVal.getTransferContent());
                    }
                }
                if (transferValue == null) {
                    transferValue = Calculator.createCalculator().eval((Formula) value);
                }
            } catch (Exception e) {
                FRContext.getLogger().error(e.getMessage());
            }
            if (transferValue instanceof String || transferValue instanceof Number) {
                return transferValue;
            } else if (transferValue instanceof FArray && ((FArray) transferValue).length() > 0) {
                boolean simple = true;
                int size = ((FArray) transferValue).length();
                for (int i = 0; i < size; i++) {
                    Object ele = ((FArray) transferValue).elementAt(i);
                    if (!(ele instanceof String) && !(ele instanceof Number)) {
                        simple = false;
                        break;
                    }
                }
                return simple ? transferValue : "";
            }
        }
        return "";
    }

    private Object getFormulaForWeb(Object value) {
        // Only formulas have content here; any other value gives "".
        return value instanceof Formula ? ((Formula) value).getContent() : "";
    }

    /**
     * Gives the page a formula that turns a stored value into its display. For a FormulaPresent it
     * is the formula text. For a FormulaDictionary whose produce formula is exactly "=$$$" it is
     * the execute formula. Any other dictionary is expanded through calc into a switch formula,
     * e.g. entries (1, Yes) and (0, No) give switch($$$,"1","Yes","0","No"). An empty dictionary,
     * any other present, or a cell that is not BCE_WRITE gives "".
     */
    private String getPresentFormula(CellElement cellElement, Calculator calc) {
        if (cellElement instanceof BCE_WRITE) {
            Present present = ((BCE_WRITE) cellElement).getPresent();
            if (present instanceof FormulaPresent) {
                return ((FormulaPresent) present).getFormulaContent();
            } else if (present instanceof DictPresent) {
                Dictionary dict = ((DictPresent) present).getDictionary();
                if (dict instanceof FormulaDictionary) {
                    FormulaDictionary formulaDict = (FormulaDictionary) dict;
                    if (ComparatorUtils.equals(formulaDict.getProduceFormula(), "=$$$")) {
                        return formulaDict.getExcuteFormula();
                    }
                } else {
                    Iterator it = dict.entrys(calc);
                    if (it.hasNext()) {
                        String formulaContent = "switch($$$,";
                        while (it.hasNext()) {
                            Dictionary.MV mv = (Dictionary.MV) it.next();
                            formulaContent += "\"" + mv.getModel() + "\"," + "\"" + mv.getView() + "\"";
                            if (it.hasNext()) {
                                formulaContent += ",";
                            }
                        }
                        formulaContent += ")";
                        return formulaContent;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Fills two maps from the sheet's write relation map, keyed by cell text: the precedents of a
     * cell go under whoDependOn and its getDependOnWho list goes under dependOnWho. Each entry is
     * the related cell's text, then "-", then that cell's sheet index, so links across sheets keep
     * their sheet. Keys that are not ColumnRow are skipped, and an existing array for a key is
     * appended to rather than replaced.
     */
    public static void collectDependenceConfig(WriteECReport tpl, JSONObject whoDependOn, JSONObject dependOnWho) throws Exception {
        Map write_relation_map = ((CalculatableResWorkSheet) tpl).getSE().getWrite_relation_map();
        Iterator<Object> crIt = write_relation_map.keySet().iterator();
        while (crIt.hasNext()) {
            Object key = crIt.next();
            if (key instanceof ColumnRow) {
                ColumnRow cr = (ColumnRow) key;
                CellFormulaRelation cellRelation = (CellFormulaRelation) write_relation_map.get(key);
                if (cellRelation.getPrecedents() != null) {
                    JSONArray cellNames;
                    if (whoDependOn.opt(cr + "") != null) {
                        cellNames = (JSONArray) whoDependOn.get(cr + "");
                    } else {
                        cellNames = new JSONArray();
                        whoDependOn.put(cr + "", cellNames);
                    }

                    List cellList = cellRelation.getPrecedents();
                    Iterator cellIt = cellList.iterator();
                    while (cellIt.hasNext()) {
                        Object cellObject = cellIt.next();
                        if (cellObject instanceof RelationElem) {
                            RelationElem cell = (RelationElem) cellObject;
                            ColumnRow cellCr = ColumnRow.valueOf(cell.getCell().getColumn(), cell.getCell().getRow());
                            cellNames.put(cellCr + "-" + cell.getSheetIndex());
                        }
                    }

                }
                if (cellRelation.getDependOnWho() != null) {
                    JSONArray cellNames;
                    if (dependOnWho.opt(cr + "") != null) {
                        cellNames = (JSONArray) dependOnWho.get(cr + "");
                    } else {
                        cellNames = new JSONArray();
                        dependOnWho.put(cr + "", cellNames);
                    }

                    List cellList = cellRelation.getDependOnWho();
                    Iterator cellIt = cellList.iterator();
                    while (cellIt.hasNext()) {
                        Object cellObject = cellIt.next();
                        if (cellObject instanceof RelationElem) {
                            RelationElem cell = (RelationElem) cellObject;
                            ColumnRow cellCr = ColumnRow.valueOf(cell.getCell().getColumn(), cell.getCell().getRow());
                            cellNames.put(cellCr + "-" + cell.getSheetIndex());
                        }
                    }
                }
            }
        }
    }

    private void collectColRowArray(WriteECReport tpl, JSONArray dependOnColArray, JSONArray dependOnRowArray) {
        // Copies the box case's position maps in order: element i of each array is the value
        // rowAt(i) or columnAt(i) returns, so the page can convert between the two numberings.
        PageContext.PageSource ps = ((CalculatableResWorkSheet) tpl).getSE().getBoxCase();
        for (int i = 0; i < ps.getRowCount(); i++) {
            dependOnRowArray.put(ps.rowAt(i));
        }
        for (int i = 0; i < ps.getColumnCount(); i++) {
            dependOnColArray.put(ps.columnAt(i));
        }
    }

    /**
     * Emits one record per inserted or deleted block as "count-c-cell-type". Type 2 is an insert
     * with no append button for its template cell and type 0 an insert with one, whose count sets
     * c; type 3 and type 1 are the same for deletes, where c is always 1. lastInRow and
     * lastDeleteRow skip later cells of rows already recorded, e.g. an insert at row 5 with count
     * 3 sets lastInRow to 7, so inserts at rows 6 and 7 add nothing. recordCount numbers inserts
     * and deletes in one sequence.
     */
    private void collectDelInsRowArray(WriteECReport tpl, JSONArray array) {
        int[] rows = ((CalculatableResWorkSheet) tpl).getSE().getBoxCase().getRowIndexes();
        Map oriInsDelBtnMap = getOriInsDelBtnMap(tpl);

        int recordCount = 0;
        int lastInRow = -1;
        int lastDeleteRow = -1;
        Iterator it = tpl.cellIterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof BCE_WRITE) {
                BCE_WRITE bceWrite = (BCE_WRITE) o;
                boolean isInsertCell = bceWrite instanceof BCE_Insert;
                boolean isDeleteCell = bceWrite.isDel();
                if (!isInsertCell && !isDeleteCell) {
                    continue;
                }
                ColumnRow cr = ColumnRow.valueOf(bceWrite.getColumn(), bceWrite.getRow());
                ColumnRow crFrom = bceWrite.getColumnRowFrom();
                ColumnRow crTo = cr;
                if (isInsertCell && bceWrite.getRow() > lastInRow) {
                    int c = 1;
                    int type = 2;
                    ColumnRow crAppButton = getOriInsDelButton(oriInsDelBtnMap, crFrom, true);
                    if (crAppButton != null) {
                        // 重置插入时需要行数
                        c = ((AppendRowButton) oriInsDelBtnMap.get(crAppButton)).getCount();
                        // 重置插入时带出的单元格坐标
                        crTo = ColumnRow.valueOf(crAppButton.column, ArrayUtils.indexOf(rows, crAppButton.row) + cr.row - ArrayUtils.indexOf(rows, crFrom.row) - bceWrite.getRowSpan());
                        type = 0;
                    }
                    lastInRow = cr.row + c - 1;
                    array.put(recordCount + recordDelimiter + c + recordDelimiter + crTo + recordDelimiter + type);
                    recordCount++;
                }
                if (isDeleteCell && bceWrite.getRow() > lastDeleteRow) {
                    int c = 1;
                    int type = 3;
                    ColumnRow crDelButton = getOriInsDelButton(oriInsDelBtnMap, crFrom, false);
                    if (crDelButton != null) {
                        // 重置删除带出的单元格坐标
                        crTo = ColumnRow.valueOf(crDelButton.column, ArrayUtils.indexOf(rows, crDelButton.row) + cr.row - ArrayUtils.indexOf(rows, crFrom.row) - bceWrite.getRowSpan());
                        type = 1;
                    }
                    lastDeleteRow = cr.row + c - 1;
                    array.put(recordCount + recordDelimiter + c + recordDelimiter + crTo + recordDelimiter + type);
                    recordCount++;
                }
            }
        }
    }

    /**
     * Maps each template position that carries an append or delete row button to its widget; when
     * several result cells come from one template cell, only the first widget seen is kept.
     */
    private Map getOriInsDelBtnMap(WriteECReport tpl) {
        Map oriInsDelBtnMap = new HashMap();

        Iterator it = tpl.cellIterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof BCE_WRITE) {
                BCE_WRITE bce = (BCE_WRITE) o;
                Widget widget = bce.getWidget();
                if (widget instanceof AppendRowButton || widget instanceof DeleteRowButton) {
                    ColumnRow col_row = bce.getColumnRowFrom();
                    if (!oriInsDelBtnMap.containsKey(col_row)) {
                        oriInsDelBtnMap.put(col_row, widget);
                    }
                }
            }
        }
        return oriInsDelBtnMap;
    }

    /**
     * Finds the button of the requested kind whose fix cell equals crFrom and returns its template
     * position, or null if none matches. When several buttons match, the one returned depends on
     * HashMap iteration order.
     */
    private ColumnRow getOriInsDelButton(Map oriInsDelBtnMap, ColumnRow crFrom, boolean isInsert) {
        Iterator crIt = oriInsDelBtnMap.keySet().iterator();
        while (crIt.hasNext()) {
            ColumnRow cr = (ColumnRow) crIt.next();
            Widget widget = (Widget) oriInsDelBtnMap.get(cr);
            if (isInsert && widget instanceof AppendRowButton) {
                AppendRowButton appButton = (AppendRowButton) widget;
                if (ComparatorUtils.equals(appButton.getFixCell(), crFrom)) {
                    return cr;
                }
            } else if (!isInsert && widget instanceof DeleteRowButton) {
                DeleteRowButton delButton = (DeleteRowButton) widget;
                if (ComparatorUtils.equals(delButton.getFixCell(), crFrom)) {
                    return cr;
                }
            }
        }
        return null;
    }

    /**
     * Lists each row whose first BCE_WRITE cell in iteration order is marked deleted; later cells
     * of the same row are not checked, because lastRow has already moved to that row.
     */
    private void collectDeletedRows(WriteECReport tpl, JSONArray array) {
        Iterator it = tpl.cellIterator();
        int lastRow = -1;
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof BCE_WRITE) {
                BCE_WRITE bce = (BCE_WRITE) o;
                int row = bce.getRow();
                if (row > lastRow) {
                    if (bce.isDel()) {
                        array.put(row);
                    }
                    lastRow = row;
                }
            }
        }
    }

    /**
     * Serialises each verifier of the sheet's write attribute; a sheet without that attribute
     * gives an empty array rather than null.
     */
    private JSONArray createVerify(WriteECReport tpl) throws Exception {
        JSONArray verify = new JSONArray();
        ReportWriteAttr write_attr = (ReportWriteAttr) tpl.getAttributeTarget("ReportWriteAttr");
        if (write_attr == null) {
            return verify;
        }
        int cnt = write_attr.getVerifierCount();
        for (int i = 0; i < cnt; i++) {
            verify.put(write_attr.getVerifier(i).toJSONObjectContent());
        }
        return verify;
    }

    private JSONObject createParameters(ReportSessionIDInfor sessionIDInfor) throws Exception {
        JSONObject parameters = new JSONObject();
        Map parameterMap = new HashMap(sessionIDInfor.getParameterMap4Execute());
        // These session keys are removed from a copy of the execute map before parameters go into
        // the offline page, so they are not exported; the session map keeps them.
        parameterMap.remove("FR_USERNAME");
        parameterMap.remove("FR_AUTHORITY");
        parameterMap.remove("FR_FS_AUTH_KEY");
        parameterMap.remove("FR_USERPOSITION");
        parameterMap.remove("FR_CURRENT_PRIVILEGE_LOADER");
        // Keys become strings and values are put unchanged, so the page sees the same parameter
        // names as the server.
        Iterator parameterIt = parameterMap.keySet().iterator();
        while (parameterIt.hasNext()) {
            Object key = parameterIt.next();
            parameters.put(key + "", parameterMap.get(key));
        }
        return parameters;
    }

    /**
     * Builds the page script: the rendered tpl_script with panel config, loading script and
     * toolbar, then write.js, write_offline.js and, for a process task, rp_tools.js. Resource URLs
     * are then rewritten to relative paths, referenced images written to the zip, and
     * FR.$defaultImport calls inlined by dealImportJs.
     */
    private String createContentJs(ReportSessionIDInfor sessionIDInfor, Repository repository, ZipOutputStream zos) throws Exception {
        Map pm = ReportWebUtils.context4CommonPaneTpl(repository.getHttpServletRequest(), sessionIDInfor);
        Actor actor = sessionIDInfor.getActor();
        Calculator calc = Calculator.createCalculator();
        // The calculator carries the template book for evaluating toolbar settings in
        // createToolbarJs.
        calc.setAttribute(Report.class, sessionIDInfor.getContextBook());
        JSONObject jo = actor.panelConfig(repository);
        jo.put("type", "write");
        pm.put("panel_config", jo.toString());
        // Marks this page as not a parameter-interface page.
        pm.put("__pi__", String.valueOf(false));
        pm.put("loading", createLoadJs(repository));
        pm.put("toolbar_conf", createToolbarJs(repository, actor, calc));
        String content = TemplateUtils.renderTemplate("/com/fr/web/core/tpl/tpl_script.js", pm) + '\n';
        content += BaseUtils.readResourceAsString("/com/fr/write/web/js/write.js") + '\n';
        content += BaseUtils.readResourceAsString("/com/fr/write/web/js/write_offline.js") + '\n';
        if (getProcessTaskId(repository) > 0) {
            content += BaseUtils.readResourceAsString("/com/fr/web/core/process/reportprocess/web/rp_tools.js") + '\n';
        }
        content = replaceServletURL(content, false) + '\n';
        putResource(zos, content, false);
        return dealImportJs(content);
    }

    /**
     * Renders the loading template with rtype "write", one sheet-name entry per report in order,
     * the parameter panel config and the browser background of the template book.
     */
    private String createLoadJs(Repository repository) throws Exception {
        Map map = new HashMap();
        map.put("rtype", "write");
        int reportCount = ((ReportSession) RepositoryHelper.getSessionIDInfor(repository)).getReportCount();
        JSONArray sheet = new JSONArray();
        for (int i = 0; i < reportCount; i++) {
            RTypeService.executeSheetName(repository, ((ReportSession) RepositoryHelper.getSessionIDInfor(repository)).getReportName(i), sheet, i);
        }
        map.put("sheets", sheet);
        map.put("param", RTypeService.config4ParameterPanel(repository, false));
        map.put("browserbg", BaseHTMLWriterUtils.jsonBackground(ReportUtils.getBrowserBackgroundFromWorkBook(((ReportSession) RepositoryHelper.getSessionIDInfor(repository)).getContextBook()), repository));
        return TemplateUtils.renderTemplate("/com/fr/web/core/tpl/loading.tpl", map);
    }

    /**
     * Builds one script tag per script the template imports, each pointing into inc, and copies
     * each file into the zip; no imports give "".
     */
    private String createImportJs(ReportSessionIDInfor sessionIDInfor, ZipOutputStream zos) {
        ReportWebAttr reportWebAttr = sessionIDInfor.getWorkBookDefine().getReportWebAttr();
        if (reportWebAttr == null || reportWebAttr.getJSImportCount() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < reportWebAttr.getJSImportCount(); i++) {
            String fileName = reportWebAttr.getJSImport(i);
            sb.append("<script type=\"text/javascript\" src=\"" + incName + "/" + fileName + "\"></script>");
            putImportResource(zos, fileName);
        }
        return sb.toString();
    }

    /**
     * Same as createImportJs, for imported stylesheets, producing link tags.
     */
    private String createImportCss(ReportSessionIDInfor sessionIDInfor, ZipOutputStream zos) {
        ReportWebAttr reportWebAttr = sessionIDInfor.getWorkBookDefine().getReportWebAttr();
        if (reportWebAttr == null || reportWebAttr.getCSSImportCount() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < reportWebAttr.getCSSImportCount(); i++) {
            String fileName = reportWebAttr.getCSSImport(i);
            sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + incName + "/" + fileName + "\">");
            putImportResource(zos, fileName);
        }
        return sb.toString();
    }

    /**
     * The entry is opened before the file is read, so if reading fails the entry stays in the zip
     * with no content and the error is only logged. The file is read as UTF-8 from the web report
     * folder and written with the platform default charset.
     */
    private void putImportResource(ZipOutputStream zos, String fileName) {
        String resourceContent;
        try {
            zos.putNextEntry(new ZipEntry(getFatherPath() + fileName));
            resourceContent = TemplateUtils.readTemplate2String(FRContext.getCurrentEnv().getWebReportPath() + "/" + fileName, "UTF-8");
            zos.write(resourceContent.getBytes());
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }


    /**
     * Starts from the default offline write toolbar and adds AppendColumnRow and DeleteColumnRow
     * at most once each, only if any of the actor's toolbars holds them; Undo, Redo and Clear
     * always follow. For a process task, dealReportProcessToolbar may add toolbars to the list,
     * and each one is serialised in list order.
     */
    private String createToolbarJs(Repository repository, Actor actor, Calculator calc) {
        JSONArray toolBarConf = new JSONArray();
        ToolBarManager toolManager = ToolBarManager.createDefaultWriteOfflineToolbar();
        ToolBar toolBar = toolManager.getToolBar();
        boolean append = false;
        boolean delete = false;
        ToolBarManager[] allTbs = actor.toolbarManagers(repository);
        for (int i = 0; i < allTbs.length; i++) {
            ToolBarManager toolbarManager = allTbs[i];
            ToolBar current = toolbarManager.getToolBar();
            int widgetSize = current.getWidgetSize();
            for (int index = 0; index < widgetSize; index++) {
                if (!append && current.getWidget(index) instanceof AppendColumnRow) {
                    toolBar.addWidget(new AppendColumnRow());
                    append = true;
                } else if (!delete && current.getWidget(index) instanceof DeleteColumnRow) {
                    toolBar.addWidget(new DeleteColumnRow());
                    delete = true;
                }
            }
        }
        toolBar.addWidget(new Undo());
        toolBar.addWidget(new Redo());
        toolBar.addWidget(new Clear());

        long rptTaskId = getProcessTaskId(repository);
        long allRptTaskId = getAllProcessTaskId(repository);
        if (rptTaskId > 0) {
            List toolbars = new ArrayList();
            toolbars.add(toolManager);

            ReportWebUtils.dealReportProcessToolbar(repository,
                    new ToolBarManager[]{toolManager},
                    toolbars,
                    rptTaskId,
                    allRptTaskId);

            Iterator it = toolbars.iterator();
            while (it.hasNext()) {
                ToolBarManager process_tbm = (ToolBarManager) it.next();
                toolBarConf.put(process_tbm.toJSONConfig(repository, calc));
            }

        } else {
            toolBarConf.put(toolManager.toJSONConfig(repository, calc));
        }

        return toolBarConf.toString();
    }

    private String createJS(ReportRepositoryDeal repository) throws Exception {
        Locale locale = WebUtils.getLocale(repository.getHttpServletRequest());
        // The heartbeat flag is forced to "false" only while the default script is generated, so
        // the offline copy does not try to keep a server session alive; the previous value is put
        // back afterwards.
        Object originSessionHeart = Calculator.getSavedVariables().get("session_heart_beat");
        Calculator.setThreadSavedParameter("session_heart_beat", "false");
        String content = ResourceHelper.createDefaultJs(locale) + '\n';
        Calculator.setThreadSavedParameter("session_heart_beat", Utils.objectToString(originSessionHeart));

        // The offline calculator and function scripts are appended after the default script and
        // recorded in jsList.
        String[] jsFiles = otherJsFiles();
        for (int i = 0; i < jsFiles.length; i++) {
            content = addJavaScript(content, jsFiles[i]);
        }
        // Inlines scripts named by FR.$defaultImport calls and removes those calls from the text.
        content = dealImportJs(content);
        return content + '\n';
    }

    private String[] otherJsFiles() {
        String[] ret = new String[]{
                "com/fr/web/core/js/write.offline.calculator.js",
                "com/fr/web/core/js/write.offline.function.js"
        };
        return ret;
    }

    /**
     * Joins the platform style files, write.css, any extra files and, for a process task,
     * rp_tools.css. Resource URLs become "images/...", which resolves to inc/images because the
     * stylesheet sits in inc. The referenced images are written, and the toolbar icon CSS is
     * appended after that scan.
     */
    private String createCSS(ZipOutputStream zos, ReportRepositoryDeal repository) throws Exception {
        String content = "";
        String[] cssFiles = StableFactory.getStyleFiles("finereport.css");
        for (int i = 0; i < cssFiles.length; i++) {
            content += BaseUtils.readResourceAsString(cssFiles[i]) + '\n';
        }
        content += BaseUtils.readResourceAsString("/com/fr/write/web/css/write.css") + '\n';
        String[] otherCssFiles = otherCssFiles();
        for (int i = 0; i < otherCssFiles.length; i++) {
            content += BaseUtils.readResourceAsString(otherCssFiles[i]) + '\n';
        }
        if (getProcessTaskId(repository) > 0) {
            content += BaseUtils.readResourceAsString("/com/fr/web/core/process/reportprocess/web/rp_tools.css") + '\n';
        }
        // e.g. "${servletURL}?op=resource&resource=/com/fr/a.png" becomes "images/com/fr/a.png".
        content = content.replaceAll("\\$\\{servletURL\\}\\?op=resource&resource=/", imageRootName + "/");
        putResource(zos, content, true);
        // Appended after putResource has scanned the text, so the toolbar sprite is written by
        // dealWithToolbarCss and not by the scan.
        content += dealWithToolbarCss(repository, zos) + '\n';
        return content;
    }

    /**
     * Empty, so the extra stylesheet loop in createCSS adds nothing.
     */
    private String[] otherCssFiles() {
        String[] ret = new String[]{ };
        return ret;
    }

    /**
     * Finds class-path resource paths in content and copies each one into the zip once. With isFr
     * the matches begin with "com/fr/", e.g. "com/fr/web/a.png" is stored as
     * "<root>/inc/images/com/fr/web/a.png". Without it, matches begin with "inc" and must contain
     * "/com/fr", and are stored as "<root>/" plus the match. HTML entities in a match are decoded
     * first, and a missing or empty resource is skipped.
     */
    private void putResource(ZipOutputStream zos, String content, boolean isFr) throws Exception {
        Pattern p = Pattern.compile((isFr ? "com\\/fr\\/" : incName) + "+[\\/\\w&#;.-]+");
        Matcher m = p.matcher(content);
        while (m.find()) {
            String str = m.group();
            if (str.indexOf("&#") != -1) {
                str = CodeUtils.attributeHtmlDecode(str);
            }
            if (!isFr && str.indexOf("/com/fr") == -1) {
                continue;
            }
            String path = str;
            // Strips "inc" + "images" and one separator (3 + 6 + 1 = 10 characters), so
            // "inc/images/com/fr/x.gif" becomes "/com/fr/x.gif", keeping the leading slash for the
            // class-path lookup.
            if (str.startsWith(incName + "/")) {
                path = str.substring(incName.length() + imageRootName.length() + 1);
            }
            InputStream in = BaseUtils.readResource(path);
            if (in == null) {
                continue;
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_LEN];
            int len = 0;
            while ((len = in.read(buffer, 0, BUFFER_LEN)) > 0) {
                bout.write(buffer, 0, len);
            }
            in.close();
            byte[] bytes = bout.toByteArray();
            String fileName = rootName + "/" + (isFr ? incName + "/" + imageRootName + "/" : "") + str;
            if (bytes.length > 0 && !resourceList.contains(fileName)) {
                zos.putNextEntry(new ZipEntry(fileName));
                zos.write(bytes);
                resourceList.add(fileName);
            }
        }
    }

    /**
     * Reads a class-path script, rewrites its resource URLs to the inc/images folder, appends it
     * and records the path in jsList.
     */
    private String addJavaScript(String content, String url) {
        String resourceJS = BaseUtils.readResourceAsString(url);
        resourceJS = replaceServletURL(resourceJS, false);
        content += resourceJS + '\n';
        jsList.add(url);
        return content;
    }

    /**
     * Inlines each script named by an FR.$defaultImport call. The path runs from two characters
     * after "(", past the paren and quote, to the end of ".js", e.g.
     * FR.$defaultImport('/com/fr/x.js','js') gives "/com/fr/x.js". Calls without ".js" are not
     * inlined, but every matching call is removed by the final replace.
     */
    private String dealImportJs(String content) {
        // 把导入的js文件也加入，并且去掉，之前的文本
        Pattern p = Pattern.compile("FR\\.\\$defaultImport\\(+['\\\"\\,\\.\\/ \\w\\r\\n]+\\)");
        Matcher m = p.matcher(content);
        while (m.find()) {
            String str = m.group();
            if (!str.contains(".js")) {
                continue;
            }
            String temp = str.substring(str.indexOf("(") + 2, str.indexOf(".js") + 3);
            if (temp.length() > 0 && !jsList.contains(temp)) {
                content = addJavaScript(content, temp);
                jsList.add(temp);
            }
        }
        content = p.matcher(content).replaceAll("");
        return content;
    }

    /**
     * Rewrites the toolbar icon CSS so the sprite URL points at
     * "images/com/fr/web/images/toolbar-image.png", relative to inc, and writes the sprite bytes
     * at that path under inc so the two stay in step.
     */
    private String dealWithToolbarCss(ReportRepositoryDeal repository, ZipOutputStream zos) throws Exception {
        HttpServletRequest req = repository.getHttpServletRequest();
        String toolbarImgPath = imageRootName + "/com/fr/web/images/toolbar-image.png";
        String css = IconManager.getIconManager().getCssFile(
                WebUtils.createServletURL(req), Browser.resolve(req));
        css = css.replaceAll(
                NetworkHelper.createServletURL(repository.getHttpServletRequest()) + "\\?op=toolbar_icon&id=toolbar-image.png",
                toolbarImgPath
        );
        byte[] imageContent = IconManager.getIconManager().getAllInOneImageBytes(WebUtils.createServletURL(req));
        zos.putNextEntry(new ZipEntry(getFatherPath() + toolbarImgPath));
        zos.write(imageContent);
        return css;
    }

    /**
     * Lists tree images that no scanned text references so putResource copies them under
     * inc/images, then writes the localized readme with the platform default charset.
     */
    private void putOtherResource(ZipOutputStream zos) throws Exception {
        String content1 = imageRootName + "/com/fr/web/core/js/jquerytree/images/s.gif" + '\n';
        content1 += imageRootName + "/com/fr/web/core/js/jquerytree/images/icons/checkbox_0.gif" + '\n';
        content1 += imageRootName + "/com/fr/web/core/js/jquerytree/images/icons/checkbox_1.gif" + '\n';
        content1 += imageRootName + "/com/fr/web/core/js/jquerytree/images/icons/checkbox_2.gif" + '\n';
        String content2 = incName + "/" + imageRootName + "..." + '\n';

        putResource(zos, content1, true);
        putResource(zos, content2, false);
        // 在readme.txt里填充使用指南
        byte[] content = Inter.getLocText("FR-Engine_Offline-ReadMe").getBytes();
        zos.putNextEntry(new ZipEntry(rootName + "/" + "readme.txt"));
        zos.write(content);
    }

    /**
     * Reads the write frozen cell from the report settings; for a WriteECReport it is mapped to
     * its result position, otherwise copied unchanged. Null means no frozen area, and
     * createContent then renders the sheet in one piece.
     */
    private ColumnRow getFrozenColumnRow(Report current) {
        ReportSettingsProvider settings = current.getReportSettings();
        if (settings != null) {
            ColumnRow cr = settings.getWriteFrozenColumnRow();
            if (cr != null) {
                if (current instanceof WriteECReport) {
                    return ((WriteECReport) current).getResultColumnRow(ColumnRow.valueOf(cr.column, cr.row));
                } else {
                    return ColumnRow.valueOf(cr.column, cr.row);
                }
            }
        }
        return null;
    }

    /**
     * e.g. rootName "Sales_Form" gives "Sales_Form/inc/".
     */
    private String getFatherPath() {
        return rootName + "/" + incName + "/";
    }

    private String getImageFatherPath() {
        return getFatherPath() + imageRootName + "/";
    }

    /**
     * Rewrites the four spacing variants of FR.servletURL + '?op=resource&resource=' in single or
     * double quotes to a quoted relative folder, e.g. FR.servletURL +
     * '?op=resource&resource=/com/fr/a.png' becomes 'inc/images/com/fr/a.png'. With isFloatIcon
     * the folder is just "images".
     */
    private String replaceServletURL(String content, boolean isFloatIcon) {
        String rep = isFloatIcon ? imageRootName : incName + "/" + imageRootName;
        content = content.replaceAll("FR.servletURL \\+ '\\?op=resource\\&resource=", "'" + rep);
        content = content.replaceAll("FR.servletURL\\+'\\?op=resource\\&resource=", "'" + rep);
        content = content.replaceAll("FR.servletURL \\+ \\\"\\?op=resource\\&resource=", "\"" + rep);
        content = content.replaceAll("FR.servletURL\\+\\\"\\?op=resource\\&resource=", "\"" + rep);
        return content;
    }

    /**
     * 获取任务id
     *
     * @param repo 仓库
     * @return 任务id
     */
    private long getProcessTaskId(Repository repo) {
        // Callers treat a value above 0 as meaning the export belongs to a process task.
        return ProcessUtils.getIdFromStr(WebUtils.getHTTPRequestParameter(repo.getHttpServletRequest(), "__processtaskid__"));
    }

    /**
     * 获取任务链id
     *
     * @param repository 仓库
     * @return 任务链id
     */
    private long getAllProcessTaskId(Repository repository) {
        // Only passed on to dealReportProcessToolbar together with the task id.
        return ProcessUtils.getIdFromStr(WebUtils.getHTTPRequestParameter(repository.getHttpServletRequest(), "__allprocesstaskid__"));
    }
}
