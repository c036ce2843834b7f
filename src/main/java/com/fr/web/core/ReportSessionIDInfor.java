/*
 * Keeps one web session's report state: the template workbook, the parameter map used to execute
 * it, and the result workbook calculated from them. It also keeps the page sets built from that
 * result for viewing and printing. The result is computed lazily under this object's lock on first
 * request, or again when a requested report is still empty; a registered TemplateWorkBookSearch
 * and a ReportFitProcessor plugin are used when present. Parameters from the constructors and from
 * requests gather in parameterMap4Execute, which feeds calculation, title rendering and variable
 * resolution. clearPageSet and release drop the derived state so the next request recalculates,
 * and request helpers find the report, cell and widget named by a JSON "location" parameter.
 */
package com.fr.web.core;

import com.fr.base.ConfigManager;
import com.fr.base.FRContext;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.TemplateUtils;
import com.fr.base.chart.ChartWebSource;
import com.fr.base.io.IOFile;
import com.fr.base.parameter.ParameterUI;
import com.fr.cache.AttachmentSource;
import com.fr.cache.list.IntList;
import com.fr.data.TableDataSource;
import com.fr.form.ui.Widget;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogManager;
import com.fr.general.GeneralUtils;
import com.fr.general.Inter;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.main.FineBook;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.page.PageSetChainProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.ReportPageProvider;
import com.fr.performance.PerformanceManager;
import com.fr.performance.status.ReportStatus;
import com.fr.plugin.ExtraClassManager;
import com.fr.privilege.Authentication;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.WidgetAttrElem;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.SimpleColumnRowNameSpace;
import com.fr.report.core.namespace.SimpleCellValueNameSpace;
import com.fr.report.elementcase.ElementCase;
import com.fr.report.fun.ReportFitProcessor;
import com.fr.report.report.ECReport;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.report.report.WriteECReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.web.Printer;
import com.fr.script.Calculator;
import com.fr.script.CalculatorMap;
import com.fr.stable.ArrayUtils;
import com.fr.stable.ColumnRow;
import com.fr.stable.StringUtils;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.ColumnRowRange;
import com.fr.web.attr.ReportWebAttr;
import com.fr.web.utils.WebUtils;
import com.fr.write.DMLReport;
import com.fr.write.ProcessProvider;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * In the Session if there are reports on the preservation of information
 */
public class ReportSessionIDInfor extends WidgetSessionIDInfor implements ReportSession {
    /**
     * 原始存储在SessionID下的书体定义
     */
    private TemplateWorkBook workBookDefine;
    /**
     * 格式化后的实际应该显示的书体定义
     */
    private ResultWorkBook book2Show;

    /**
     * Built lazily by createPageSetChain and reused for page views until clearPageSet releases it
     * and sets it back to null.
     */
    private PageSetChainProvider pageSetChain = null;
    /**
     * Replaced on every call to checkPrintPreviewPageSet; clearPrintPreviewPageSet releases it and
     * sets it to null.
     */
    private PageSetChainProvider printPageSet = null;

    /**
     * Calculation guard: -1 means idle and 0 means a result workbook is being calculated.
     * setExecuting and setComplete switch it, and getWorkBook2Show only starts a calculation while
     * it is -1.
     */
    private int EXECUTING = -1;

    /**
     * Variable name that resolveEmbStringPara answers with the template path (bookPath).
     */
    private final static String __REPORTLET__ = "__reportlet__";
    private Authentication currentAuthentication;


    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1321560154824930837L;

    /**
     * Fill policy handed to the template search, to template execution and to getPageSet when the
     * view page chain is built.
     */
    private Actor policy = null;

    /**
     * Two-element offset passed to the paper-setting lookup whenever the print preview page set is
     * rebuilt; setoffset replaces the whole array.
     */
    private float[] offset = new float[2];

    // 针对applet打印,判断输出结果是否显示标识,applet打印完毕显示输出结果
    private boolean isAppletPrintOver = false;

    /**
     * 构造函数
     *
     * @param remoteAddress 远程ip地址
     * @param map           参数
     * @param story2Show    展示出来的结果书体定义
     * @param webTitle      网络标题
     * @param policy        结果集填充规则
     */
    public ReportSessionIDInfor(String remoteAddress, Map map,
                                TemplateWorkBook story2Show, String webTitle,
                                Actor policy, String browser) {
        // Template-only session: no result book, template path or authentication is passed on.
        this(remoteAddress, map, story2Show, null, webTitle, null, policy, null, browser);
    }

    /**
     * 构造函数
     *
     * @param remoteAddress         远程ip地址
     * @param map                   参数
     * @param tplate                书体定义
     * @param webTitle              网络标题
     * @param templatePath          路径
     * @param policy                结果填充规则
     * @param currentAuthentication 权限信息
     */
    public ReportSessionIDInfor(String remoteAddress, Map map,
                                TemplateWorkBook tplate, String webTitle,
                                String templatePath, Actor policy, Authentication currentAuthentication, String browser) {

        // Full template session with path and authentication; the result workbook is left null, so
        // it is calculated on first use.
        this(remoteAddress, map, tplate, null, webTitle, templatePath, policy, currentAuthentication, browser);
    }

    public ReportSessionIDInfor(String remoteAddress, Map map,
                                TemplateWorkBook tplate, String templatePath, Actor policy,
                                Authentication currentAuthentication, String browser) {

        // Same as the previous constructor but with no web title, so getWebTitle derives one
        // later.
        this(remoteAddress, map, tplate, null, null, templatePath, policy, currentAuthentication, browser);
    }

    /**
     * 构造函数
     *
     * @param remoteAddress 远程ip地址
     * @param map           参数
     * @param story2Show    展示出来的结果书体定义
     * @param webTitle      网络标题
     * @param templatePath  路径
     * @param policy        结果集填充规则
     */
    public ReportSessionIDInfor(String remoteAddress, Map map,
                                ResultWorkBook story2Show, String webTitle,
                                String templatePath, Actor policy, String browser) {
        // Result-only session: with no template, apply4Parameters only records parameters, and
        // clearPageSet never drops this result book.
        this(remoteAddress, map, null, story2Show, webTitle, templatePath, policy, null, browser);

    }

    /**
     * Every other constructor ends here. The parameter map must exist and the template must be
     * assigned before apply4Parameters runs, because that call fills the map and then applies it
     * to the template.
     */
    public ReportSessionIDInfor(String remoteAddress,
                                Map map,
                                TemplateWorkBook tplate,
                                ResultWorkBook story2Show,
                                String webTitle,
                                String templatePath,
                                Actor policy,
                                Authentication currentAuthentication,
                                String browser) {
        this.remoteAddress = remoteAddress;
        this.parameterMap4Execute = CalculatorMap.createEmptyMap();
        this.workBookDefine = tplate;
        this.book2Show = story2Show;
        this.webTitle = webTitle;
        this.bookPath = templatePath;
        this.policy = policy;
        this.currentAuthentication = currentAuthentication;
        this.browser = browser;

        apply4Parameters(map);

        updateTime();
    }

    /**
     * 参数填充
     *
     * @param map 参数Map
     */
    public void apply4Parameters(Map map) {
        // Merges into the map already held, so earlier keys stay unless overwritten; the template
        // then receives the whole accumulated map, not just the new entries.
        parameterMap4Execute.putAll(map);
        // 只有结果书体时没有模板定义
        if (this.workBookDefine != null) {
            this.workBookDefine.apply4Parameters(parameterMap4Execute);
        }
    }


    /**
     * 把sysInfor里的参数更新到parameterMap4Execute中去
     *
     * @param request 请求对象
     */
    @Override
    public void applySessionIDInforParameters(HttpServletRequest request) {
        // Request parameters go in first and process-bridge parameters second, so for a shared key
        // the process value wins, by Map.putAll.
        if (parameterMap4Execute == null) {
            parameterMap4Execute = CalculatorMap.createEmptyMap();
        }
        Map map = WebUtils.parameters4SessionIDInfor(request);
        parameterMap4Execute.putAll(map);
        // The process bridge is optional; without a registered instance only the request's own
        // parameters are added.
        ProcessProvider processProvider = (ProcessProvider) StableFactory.getMarkedInstanceObjectFromClass("processBridge", ProcessProvider.class);
        if (processProvider != null) {
            parameterMap4Execute.putAll(processProvider.mixProcessParameters(request, new ReportRepositoryDeal(request, this)));
        }
    }

    @Override
    public String getBookPath() {
        return bookPath;
    }


    /**
     * Counts reports on the template when there is one, otherwise on the result book, which may
     * trigger its calculation.
     */
    public int getReportCount() {
        return getContextBook().getReportCount();
    }


    /**
     * 遍历打印预览的ResultWorkBook里面的所有Report的所有PageSet.
     *
     * @return 遍历ResultWorkBook.
     */
    public PageSetProvider getPrintPreviewPageSet4Traversing() {

        // Rebuilds the print page set from the current result book before traversing, so the
        // traversal reflects the latest offset.
        checkPrintPreviewPageSet();

        return printPageSet.traverse4Export();
    }

    /**
     * 获得打印的页面信息
     *
     * @return 页面信息
     */
    public IntList getPrintPageSetChainPageInfo() {
        // Locks the session so the rebuild and the page-info read see the same print page set.
        synchronized (this) {
            checkPrintPreviewPageSet();
            return printPageSet.getChainPageInfo();
        }
    }

    /**
     * 清除打印预览
     */
    @Override
    public void clearPrintPreviewPageSet() {
        // Releasing before nulling frees the page set's resources; a later print request rebuilds
        // it through checkPrintPreviewPageSet.
        synchronized (this) {
            if (printPageSet != null) {
                printPageSet.release();
                printPageSet = null;
            }
        }
    }


    /**
     * 初始化报表
     */
    private void initBook2Show() {
        // Extension parameters are stripped from the execution map and the session is bound to the
        // log manager before the template is executed; -1 is passed where the indexed variant
        // passes a report index.
        synchronized (this) {
            Map ps = getParameterMap4Execute();
            removeExtendPara(ps);
            FRLogManager.setSession(this);
            book2Show = calResultWorkBook(ps, -1);

        }
    }

    /**
     * Same as the no-argument version, but the requested report index is forwarded to the
     * calculation.
     */
    private void initBook2Show(int index) {
        synchronized (this) {
            Map ps = getParameterMap4Execute();
            removeExtendPara(ps);
            FRLogManager.setSession(this);
            this.book2Show = calResultWorkBook(ps, index);
        }
    }


    /**
     * Does nothing unless a ReportFitProcessor is registered; otherwise that processor removes its
     * own keys from the given map.
     */
    private void removeExtendPara(Map parameterMap) {
        ReportFitProcessor fiter = (ReportFitProcessor) ExtraClassManager.getInstance().getSingle("ReportFitProcessor");
        if (fiter == null) {
            return;
        }

        fiter.removeExtendPara(parameterMap);
    }

    /**
     * Uses the template found by a registered TemplateWorkBookSearch for these parameters and
     * policy, or the session's own template when none is registered, then executes it with the
     * same parameters, policy and index.
     */
    public ResultWorkBook calResultWorkBook(Map ps, int index) {
        TemplateWorkBookSearch search = (TemplateWorkBookSearch) StableFactory.getMarkedObject("TemplateWorkBookSearch", TemplateWorkBookSearch.class);
        TemplateWorkBook templateWorkBook = workBookDefine;
        if (search != null) {
            templateWorkBook = search.search(workBookDefine, ps, policy);
        }
        return templateWorkBook.execute(ps, policy, index);
    }

    /**
     * 展示结果书体定义
     *
     * @return 展示结果书体定义
     */
    public ResultWorkBook getWorkBook2Show() {
        // Because synchronized is reentrant, a call made back into this method on the same thread
        // during calculation sees EXECUTING at 0 and returns the current, still-null book instead
        // of recursing. The memory alarm is checked before and after execution so a run can be
        // interrupted under memory pressure.
        synchronized (this) {
            if (book2Show == null && EXECUTING == -1) {
                setExecuting();
                MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet(new Object[0]);
                initBook2Show();
                MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet(new Object[0]);
                setComplete();
            }

            return book2Show;
        }
    }


    /**
     * Recalculates both when there is no result book and when the report at index is still
     * ResultReport.EMPTY, passing index through to the calculation. For example, if report 2 is
     * EMPTY and nothing is running, report 2 is computed on request.
     */
    public ResultWorkBook getWorkBook2Show(int index) {
        synchronized (this) {
            if ((book2Show == null || this.book2Show.getResultReport(index) == ResultReport.EMPTY) && EXECUTING == -1) {
                setExecuting();
                MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet(new Object[0]);
                initBook2Show(index);
                MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet(new Object[0]);
                setComplete();
            }

            return book2Show;
        }
    }

    /**
     * Marks the performance status complete and returns the guard to idle so a later request may
     * calculate again.
     */
    private void setComplete() {
        setStatus(ReportStatus.COMPLETE);
        EXECUTING = -1;
    }

    /**
     * Marks the status executing and closes the guard; it must be paired with setComplete, or no
     * further calculation starts until clearPageSet resets the guard.
     */
    private void setExecuting() {
        setStatus(ReportStatus.EXECUTING);
        EXECUTING = 0;
    }


    /**
     * Exposes the template workbook as the session's data source; it is null for a result-only
     * session.
     */
    @Override
    public TableDataSource getTableDataSource() {
        synchronized (this) {
            return this.workBookDefine;
        }
    }

    /**
     * 缓冲内存中的报表定义
     *
     * @return 缓冲内存中的报表定义
     */
    public TemplateWorkBook getWorkBookDefine() {
        synchronized (this) {
            return this.workBookDefine;
        }
    }


    /**
     * Prefers the template. For a result-only session it falls back to the result book, which
     * getWorkBook2Show may first have to calculate.
     */
    public FineBook getContextBook() {
        if (getWorkBookDefine() != null) {
            return getWorkBookDefine();
        } else {
            return getWorkBook2Show();
        }
    }

    /**
     * Prepares a calculator for a database commit. It only acts when the result is a
     * WriteWorkBook, and it sets the write report for the chosen sheet and the template as
     * calculator attributes.
     */
    public void setUpAttribute4dbCommit(Calculator calculator) {
        ResultWorkBook workBook2Show = getWorkBook2Show();
        if (workBook2Show instanceof WriteWorkBook) {
            WriteWorkBook writeWorkBook = (WriteWorkBook) workBook2Show;
            TemplateWorkBook book = getWorkBookDefine();
            int sheetNum = 0;
            // The sheet number comes from the "sheetNum" attribute. A missing, non-string or
            // non-numeric value throws, is swallowed, and leaves sheet 0.
            try {
                String sheetNumString = (String) calculator.getAttribute("sheetNum");
                sheetNum = Integer.parseInt(sheetNumString);
            } catch (Exception ignoring) {
            }
            WriteECReport writeECReport = writeWorkBook.getWriteReport(sheetNum);
            calculator.setAttribute(DMLReport.class, writeECReport);
            calculator.setAttribute(TemplateWorkBook.class, book);
        }
    }

    /**
     * 获取网页标题
     *
     * @return 获取网页标题
     */
    @Override
    public String getWebTitle() {
        // Only the final localized fallback is stored in webTitle. A template title is rendered
        // against the current parameters on every call, and the global title and the file name are
        // recomputed each time, so parameter changes show up in the title.
        if (webTitle == null) {
            String original = titleFromReportWebAttr();
            if (StringUtils.isNotBlank(original)) {
                // The template title is treated as a template string and rendered with a
                // calculator that sees the execution parameters.
                Calculator calculator = Calculator.createCalculator();
                calculator.pushNameSpace(ParameterMapNameSpace.create(this.parameterMap4Execute));
                return TemplateUtils.renderTpl(calculator, original);
            } else {
                ReportWebAttr reportWeb = (ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class);
                String title;
                if (reportWeb != null && StringUtils.isNotBlank(title = reportWeb.getTitle())) {
                    return title;
                } else if (StringUtils.isNotBlank(bookPath)) {
                    // Uses the template file name without its last extension, for example
                    // "/demo/sales.cpt" gives "sales" and "a.b.cpt" gives "a.b".
                    File file = new File(bookPath);
                    String fileName = file.getName();
                    int index = -1;
                    if ((index = fileName.lastIndexOf('.')) != -1) {
                        fileName = fileName.substring(0, index);
                    }
                    return fileName;
                } else {
                    webTitle = Inter.getLocText("FR-Engine-Reportlet_Net");
                }

            }

        }
        return webTitle;
    }

    /**
     * Returns null when the context book has no web attributes or they carry no title, which sends
     * getWebTitle to its fallbacks.
     */
    private String titleFromReportWebAttr() {
        FineBook book = this.getContextBook();
        String title = null;
        if (book.getReportWebAttr() != null) {
            title = book.getReportWebAttr().getTitle();
        }
        return title;
    }

    /**
     * A sheet name starting with "=" is a formula, so the name is taken from the calculated result
     * book instead of the template.
     */
    public String getReportName(int i) {
        String name = getContextBook().getReportName(i);
        if (StringUtils.isNotEmpty(name) && name.startsWith("=")) {
            return getWorkBook2Show().getReportName(i);
        }
        return name;
    }

    /**
     * 获取展示报表
     *
     * @param reportIndex 报表索引
     * @return 结果报表
     */
    public ResultReport getReport2Show(int reportIndex) {
        // Goes through the indexed getWorkBook2Show so that the requested report is calculated if
        // it is missing or still EMPTY.
        return getWorkBook2Show(reportIndex).getResultReport(reportIndex);
    }


    public Printer getPrinter() {
        return ReportUtils.getPrinterFromWorkBook(getContextBook());
    }

    public void setAppletPrintOver(boolean isAppletPrintOver) {
        this.isAppletPrintOver = isAppletPrintOver;
    }

    public boolean isAppletPrintOver() {
        return this.isAppletPrintOver;
    }

    /**
     * Printer names come from the book's printer, then from the global web attribute's printer,
     * then from the system printers when neither yields a non-empty list.
     */
    public String[] getServerPrinterNames() {
        String[] printerNames = null;
        Printer printer = getPrinter();
        if (printer == null) {
            ReportWebAttr webAttr = (ReportWebAttr) ConfigManager.getProviderInstance().getGlobalAttribute(ReportWebAttr.class);
            if (webAttr != null) {
                printer = webAttr.getPrinter();
            }
        }
        if (printer != null) {
            printerNames = printer.getPrinters();
        }

        if (ArrayUtils.isEmpty(printerNames)) {
            printerNames = GeneralUtils.getSystemPrinterNameArray();
        }
        return printerNames;
    }

    public Actor getActor() {
        return this.policy;
    }

    /**
     * Built once from the result book and the fill policy, then reused until clearPageSet. When
     * the report-fit plugin is present, its result book is paged instead of getWorkBook2Show.
     */
    private PageSetChainProvider createPageSetChain() {
        synchronized (this) {
            if (pageSetChain == null) {
                ResultWorkBook rb2Page = getResultWorkBook(getParameterMap4Execute());
                pageSetChain = getActor().getPageSet(rb2Page);
            }
            return pageSetChain;
        }
    }

    /**
     * Without a ReportFitProcessor this is the session's own result book; with one, the plugin
     * supplies the book for these parameters and this session.
     */
    private ResultWorkBook getResultWorkBook(Map parameters) {
        ReportFitProcessor reportfit = (ReportFitProcessor) ExtraClassManager.getInstance().getSingle("ReportFitProcessor");

        if (reportfit == null) {
            return getWorkBook2Show();
        } else {
            return (ResultWorkBook) reportfit.getResultWorkBook(parameters, this);
        }
    }

    @Override
    public void clearPageSet() {
        synchronized (this) {
            //把页面元素的图片从session中删除掉
            clearImagesAndChartMap();

            // The plugin's result book is keyed by session ID, so it is removed only when a page
            // chain had actually been built.
            if (pageSetChain != null) {
                pageSetChain.release();
                pageSetChain = null;
                ReportFitProcessor reportfit = (ReportFitProcessor) ExtraClassManager.getInstance().getSingle("ReportFitProcessor");
                if (reportfit != null) {
                    reportfit.removeResultWorkBook(getSessionID());
                }
            }    // 清空掉处理完成的book
            // When a template exists, dropping book2Show and resetting the flag makes the next
            // getWorkBook2Show call calculate again. A session holding only a result book keeps it.
            // Resetting the flag also clears a flag left at 0 by a failed calculation.
            if (workBookDefine != null) {
                book2Show = null;
            }
            // 清空报表正在执行的状态
            setComplete();

        }
    }

    @Override
    public void clearPerformanceInfo() {
        setPerformanceInfo(null);
    }

    /**
     * Returns -1 when the page chain cannot know its size in advance; otherwise it returns the
     * page count.
     */
    public int getPageCount() {
        synchronized (this) {
            createPageSetChain();
            return pageSetChain.isSizePredictable() ? pageSetChain.size() : -1;
        }
    }

    /**
     * 打印报表的页数
     *
     * @return 打印报表的页数
     */
    public int getPrintPageCount() {
        // Rebuilds the print page set first, then returns its size, or -1 when the size is not
        // predictable.
        synchronized (this) {
            checkPrintPreviewPageSet();
            return printPageSet.isSizePredictable() ? printPageSet.size() : -1;
        }
    }

    /**
     * Generates a new print page set from the current result book on every call, using paper
     * settings derived from that book and the current offset.
     */
    private void checkPrintPreviewPageSet() {
        synchronized (this) {
            ResultWorkBook rb2Page = getWorkBook2Show();
            printPageSet = rb2Page.generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(rb2Page, offset));
        }
    }


    /**
     * 打印预览报表的某一页
     *
     * @param pageNumber 页数
     * @return 某一页报表
     */
    public ReportPageProvider getPrintPreviewReportPage(int pageNumber) {
        // Page numbers are 1-based here and 0-based in the page set, and numbers below 1 give
        // null. For example, with 7 predictable pages, page 1 reads index 0 and page 10 reads
        // index 9; when that returns null, index 6, the last page, is returned.
        synchronized (this) {
            if (pageNumber < 1) {
                return null;
            }

            checkPrintPreviewPageSet();
            ReportPageProvider shouldBePaged = printPageSet.getPage(pageNumber - 1);
            if (shouldBePaged == null && printPageSet.isSizePredictable()) {
                // 超过最后一页时返回最后一页
                shouldBePaged = printPageSet.getPage(printPageSet.size() - 1);
            }

            return shouldBePaged;
        }
    }

    /**
     * 报表某一页
     *
     * @param pageNumber 页数
     * @return 报表某一页
     */
    public ReportPageProvider getReportPage(int pageNumber) {
        // Same 1-based lookup and clamp to the last page as print preview, but on the lazily built
        // view page chain.
        synchronized (this) {
            if (pageNumber < 1) {
                return null;
            }
            createPageSetChain();
            ReportPageProvider shouldBePaged = pageSetChain.getPage(pageNumber - 1);

            if (shouldBePaged == null && pageSetChain.isSizePredictable()) {
                // 超过最后一页时返回最后一页
                shouldBePaged = pageSetChain.getPage(pageSetChain.size() - 1);
            }

            return shouldBePaged;
        }
    }

    /**
     * Removes every cached image attachment recorded for this session, empties the list and clears
     * the chart cache kept under this session ID.
     */
    public void clearImagesAndChartMap() {
        int s = imageList.size();
        for (int i = 0; i < s; i++) {
            String sessionId = (String) imageList.get(i);
            AttachmentSource.removeAttachment(sessionId);
        }
        imageList.clear();// 释放完后就应该清空
        ChartWebSource.clear(getSessionID());
    }


    /**
     * 释放分配的内存.
     */
    public void release() {
        // The session is bound to the log manager only while the performance recorder is
        // completed. clearPageSet must run while workBookDefine is still set, because it only
        // drops book2Show when a template exists; the template reference is cleared last.
        FRLogManager.setSession(this);
        PerformanceManager.getRecorder().completeRecorder();
        FRLogManager.setSession(null);

        //这里把CalculatorProvider的CALCULATOR_THREADLOCAL变量清空，否则会出现内存泄漏。
        Calculator.putThreadSavedNameSpace(null);


        // 清空掉缓冲的页面
        clearPageSet();
        // 清空掉打印预览
        clearPrintPreviewPageSet();
        // 清空掉引用的操作数据源
        workBookDefine = null;

    }

    /**
     * 由location获取相应的widget
     *
     * @param req
     * @param res
     * @return null if no widget was found, otherwise,
     * return the found widget.
     * @throws Exception
     */
    public Widget inspectWidget(HttpServletRequest req,
                                HttpServletResponse res) throws Exception {
        // Without a "location" parameter, the widget is looked up by "widgetname" in the parameter
        // UI stored under "paramsheet".
        String location = WebUtils.getHTTPRequestParameter(req, "location");
        if (location == null) {
            String widgetName = WebUtils.getHTTPRequestParameter(req,
                    "widgetname");
            return ((ParameterUI) getAttribute("paramsheet")).convert()
                    .getWidgetByName(widgetName);
        }
        String ftype = WebUtils.getHTTPRequestParameter(req, "ftype");

        // location is JSON with reportIndex, column and row, for example
        // {"reportIndex":0,"column":2,"row":5}; a missing key or bad JSON throws to the caller.
        JSONObject objParaValue = new JSONObject(location);
        int reportIndex = objParaValue.getInt("reportIndex");
        int col = objParaValue.getInt("column");
        int row = objParaValue.getInt("row");

        // 获得指定的报表.
        ECReport rpt = (ECReport) inspectCurrentReport(ftype, reportIndex, col, row);
        if (rpt == null) {
            // 无效的请求.
            return null;
        }
        // Returns null when the cell is empty or is not a widget-holding element.
        CellElement ce = rpt.getCellElement(col, row);
        if (ce == null) {
            return null;
        }
        if (ce instanceof WidgetAttrElem) {
            return ((WidgetAttrElem) ce).getWidget();
        }
        return null;
    }

    /**
     * A bad location JSON is logged, not thrown, so the calculator is still returned with the
     * context book as its data source. A valid location may still set a null report when the index
     * is invalid or ftype is unrecognised.
     */
    @Override
    public Calculator createSessionCalculator(HttpServletRequest req,
                                              HttpServletResponse res) {
        // 可能需要获取指定的报表, 自应用之.
        String location = WebUtils.getHTTPRequestParameter(req, "location");
        Calculator sessionCalculator = super.createSessionCalculator(req, res);
        if (location != null) {
            String ftype = WebUtils.getHTTPRequestParameter(req, "ftype");

            try {
                JSONObject objParaValue = new JSONObject(location);
                int reportIndex = objParaValue.getInt("reportIndex");
                int col = objParaValue.getInt("column");
                int row = objParaValue.getInt("row");

                Report report = inspectCurrentReport(ftype, reportIndex, col, row);
                // 获得指定的报表.
                sessionCalculator.setAttribute(Report.class, report);
                sessionCalculator.pushNameSpace(SimpleCellValueNameSpace
                        .getInstance());
            } catch (JSONException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        sessionCalculator.setAttribute(TableDataSource.class, getContextBook());
        return sessionCalculator;
    }

    /**
     * When ftype is null, the report comes from the result book after bounds checking. "parameter"
     * selects the stored parameter sheet, and any other ftype yields null.
     */
    private Report inspectCurrentReport(String ftype, int reportIndex, int col, int row) {
        Report rpt = null;
        if (ftype == null) {
            ResultWorkBook wb2Show = getWorkBook2Show();
            if (invalidReport(wb2Show, reportIndex, col, row)) {
                return null;
            }
            rpt = wb2Show.getResultReport(reportIndex);
        } else if ("parameter".equals(ftype)) {
            rpt = (Report) getAttribute("paramsheet");
        }
        return rpt;
    }

    /**
     * Invalid when an index or coordinate is negative or reportIndex is not below the report
     * count; for example, index 3 in a three-report book is rejected.
     */
    private boolean invalidReport(ResultWorkBook wb2Show, int reportIndex, int col, int row) {
        return reportIndex < 0 || wb2Show.getReportCount() <= reportIndex || col < 0 || row < 0;
    }

    /**
     * Takes the caller's array as is; it is read the next time the print preview page set is
     * rebuilt.
     */
    public void setoffset(float[] offset) {
        this.offset = offset;
    }

    /**
     * A single ColumnRow is widened to a one-cell range so both cell forms share one path; strings
     * go to the named lookups, and anything else resolves to null.
     */
    protected Object resolveVariable(Object variable, CalculatorProvider calculator) {

        if (variable instanceof ColumnRowRange) {
            return resolveColumnRowRange(variable);
        } else if (variable instanceof String) {
            return resolveEmbStringPara(variable);
        } else if (variable instanceof ColumnRow) {
            ColumnRow columnRow = (ColumnRow) variable;
            return resolveColumnRowRange(ColumnRowRange.columnRow2Range(columnRow));
        }

        return null;
    }

    /**
     * Only two names are known: "Current_Au" gives the session's authentication and
     * "__reportlet__" gives the template path; other names give null.
     */
    private Object resolveEmbStringPara(Object name) {
        if (ComparatorUtils.equals(name, "Current_Au")) {
            return this.currentAuthentication;
        } else if (ComparatorUtils.equals(name, __REPORTLET__)) {
            return this.bookPath;
        }
        return null;
    }

    /**
     * Resolves the range only against the first element case of the first result report, and gives
     * null when there is no result book or no element case.
     */
    private Object resolveColumnRowRange(Object variable) {
        ResultWorkBook rb2Page = getWorkBook2Show();
        if (rb2Page == null) {
            return null;
        }
        Iterator iterator = rb2Page.getResultReport(0).iteratorOfElementCase();
        if (iterator.hasNext()) {
            ElementCase rpt = (ElementCase) iterator.next();
            return SimpleColumnRowNameSpace.resolveColumnRowRange((ColumnRowRange)variable, rpt);
        }
        return null;
    }

    /**
     * Uses the last "/"-separated segment of the template path, extension kept, for example
     * "demo/a.cpt" gives "a.cpt"; without a path it uses the web title.
     */
    public String getDurationPrefix() {
        if (getBookPath() != null) {
            String[] ss = getBookPath().split("/");
            return ss[ss.length - 1];
        }
        return getWebTitle();
    }

    @Override
    public IOFile getForm() {
        // Needs a template; the parameter UI of its report parameter attributes is returned as an
        // IOFile.
        return (IOFile) getWorkBookDefine().getReportParameterAttr().getParameterUI();
    }

    @Override
    public Map getParameterMap() {
        // Combines the template and the current execution parameters through ReportWebUtils rather
        // than returning the raw map.
        TemplateWorkBook workBook = getWorkBookDefine();
        Map parameters = getParameterMap4Execute();
        return ReportWebUtils.dealWithReportParameters(workBook, parameters);
    }


}
