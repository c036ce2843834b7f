/*
 * Holds the reports produced by executing a template together with the parameter map used for that
 * run, and supports reading and writing that state as XML. Reports that are still template sheets
 * get executed again on request with the page actor and the stored parameters, while ones that are
 * already results are returned as they are. Page settings for printing are built one per report
 * and chained, with a switch for whether page numbers keep counting across reports. On writing,
 * the parameters follow the workbook content as key/value children, and the same reader method
 * parses them back.
 */
package com.fr.main.workbook;

import com.fr.base.core.KV;
import com.fr.base.io.XMLEncryptUtils;
import com.fr.main.AbstractFineBook;
import com.fr.main.FineBook;
import com.fr.page.PageSetChainProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.report.report.Report;
import com.fr.report.report.ResultReport;
import com.fr.report.worksheet.PageRWorkSheet;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.stable.FCloneable;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLVersion;
import com.fr.stable.xml.XMLableReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 生成的结果工作薄
 */
public abstract class AbstractResWorkBook extends AbstractFineBook implements
        ResultWorkBook {

    /**
     * Kept by reference from the constructor; getExecuteParameters returns this same map, not a
     * copy.
     */
    private Map executeParamMap;

    /**
     * Defaults to true and is passed into the page set chain built in generateReportPageSet.
     */
    private boolean cumulatePageNumber = true;

    /**
     * 新建一个ReportResultWorkBook
     *
     * @param parameterMap 参数
     */
    protected AbstractResWorkBook(Map parameterMap) {
        executeParamMap = parameterMap;
    }

    /**
     * 新建一个ReportResultWorkBook
     *
     * @param report       报表
     * @param parameterMap 参数
     */
    protected AbstractResWorkBook(ResultReport report, Map parameterMap) {
        addReport(report);
        executeParamMap = parameterMap;
    }

    /**
     * 设置是否累积页码
     *
     * @param cumulate 是否累积
     */
    public void setCumulatePageNumber(boolean cumulate) {
        this.cumulatePageNumber = cumulate;
    }

    /**
     * 取得ReportResult对象
     *
     * @param idx 位置
     * @return report
     */
    public ResultReport getResultReport(int idx) {
        // A WorkSheet here is executed again on every call and the result is not stored back, so
        // repeated calls repeat the work.
        Report r = super.getReport(idx);
        if (r instanceof WorkSheet) {
            return ((WorkSheet) r).execute(executeParamMap, ActorFactory.getActor("page"));
        }
        return (ResultReport) super.getReport(idx);
    }

    /**
     * 设置report所属的工作簿
     *
     * @param report report
     * @param wbook  工作簿
     */
    @Override
    protected void setWorkBook(Report report, FineBook wbook) {
        ((ResultReport) report).setResultWorkBook((ResultWorkBook) wbook);
    }

    /**
     * 返回版本
     *
     * @return 版本
     */
    public XMLVersion getXMLVersion() {
        return xmlVersion;
    }

    /**
     * 设置版本
     *
     * @param xmlVersion 版本
     */
    public void setXMLVersion(XMLVersion xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    /**
     * 生成页面设置链
     *
     * @param paperSettingProviderList 纸张设置
     * @return 纸张设置
     */
    public PageSetChainProvider generateReportPageSet(List paperSettingProviderList) {
        PageSetProvider[] pageSetArray = new PageSetProvider[getReportCount()];
        for (int i = 0; i < pageSetArray.length; i++) {
            ResultReport rr = getResultReport(i);
            // An empty or null list gives each report a null paper setting; a non-empty list is
            // read by report index, so it needs at least as many entries as there are reports,
            // e.g. 3 reports need items 0 to 2.
            PaperSettingProvider paperSet = paperSettingProviderList != null && !paperSettingProviderList.isEmpty() ? (PaperSettingProvider) paperSettingProviderList.get(i) : null;
            pageSetArray[i] = rr.generateReportPageSet(paperSet);
        }
        // The chain is created through StableFactory under the "PageSetChain" mark, given the
        // per-report array and the cumulate flag.
        return (PageSetChainProvider) StableFactory.getMarkedInstanceObjectFromClass("PageSetChain", new Object[]{pageSetArray, cumulatePageNumber}, PageSetChainProvider.class);
    }

    /**
     * 读取xml
     *
     * @param reader xml读取流
     */
    @Override
    public void readXML(XMLableReader reader) {
        super.readXML(reader);
        // Each KV child of ExecuteParamMap adds one key/value pair; the map is created lazily
        // with a starting capacity of 8, and entries with a null key are dropped.
        if (reader.isChildNode()) {
            if ("ExecuteParamMap".equals(reader.getTagName())) {
                // Reading this object again sends each KV child back into this method, where the
                // branch below collects it; an ExecuteParamMap with no KV children leaves a null
                // map null.
                reader.readXMLObject(this);
            } else if ("KV".equals(reader.getTagName())) {
                KV kv = new KV();
                kv.readXML(reader);
                if (executeParamMap == null)
                    executeParamMap = new HashMap(8);
                if (kv.getKey() != null)
                    executeParamMap.put(kv.getKey(), kv.getValue());
            }
        }
    }

    /**
     * Does nothing when the map is null; keys are written with toString, so a non-string key reads
     * back as its string form.
     */
    private void writeExecuteParamMapXML(XMLPrintWriter writer) {
        if (executeParamMap != null) {
            writer.startTAG("ExecuteParamMap");
            Iterator it = executeParamMap.keySet().iterator();
            while (it.hasNext()) {
                Object o = it.next();
                KV kv = new KV(o.toString(), executeParamMap.get(o));
                kv.writeXML(writer);
            }
            writer.end();
        }
    }

    /**
     * 导出xml
     *
     * @param writer 输出流
     */
    @Override
    public void writeXML(XMLPrintWriter writer) {
        super.writeXML(writer);
        writeExecuteParamMapXML(writer);
    }

    /**
     * xml导出
     *
     * @param writer rw
     */
    public void writeCommonXML(XMLPrintWriter writer) {

        // Uses the shared CommonReportWriter, so each report is written in its common form under a
        // PageRWorkSheet class tag instead of the standard report XML.
        super.writeXML(writer, CommonReportWriter.SC);

        writeExecuteParamMapXML(writer);
    }

    /**
     * 复制
     *
     * @return 复制后的对象
     * @throws CloneNotSupportedException 异常
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractResWorkBook resultWorkBook = (AbstractResWorkBook) super.clone();
        if (this.executeParamMap != null) {
            // An FCloneable map makes its own copy; otherwise a new HashMap gets the same keys and
            // values, so the value objects stay shared with the original.
            if (this.executeParamMap instanceof FCloneable) {
                resultWorkBook.executeParamMap = (Map) ((FCloneable) this.executeParamMap).clone();
            } else {
                resultWorkBook.executeParamMap = new HashMap();
                Iterator it = this.executeParamMap.keySet().iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    resultWorkBook.executeParamMap.put(o, this.executeParamMap.get(o));
                }
            }
        }

        return resultWorkBook;
    }

    /**
     * 取得执行时参数
     *
     * @return 执行时参数
     */
    public Map getExecuteParameters() {
        return executeParamMap;
    }

    @Override
    public void readStream(InputStream inputStream) throws Exception {
        // The stream is first passed through the decoder and then parsed as UTF-8 XML into this
        // workbook.
        inputStream = XMLEncryptUtils.decodeInputStream(inputStream);
        XMLableReader xmlReader = XMLableReader.createXMLableReader(inputStream, "UTF-8");
        xmlReader.readXMLObject(this);
        xmlReader.close();
    }

    private static class CommonReportWriter implements ReportWriter {

        /**
         * One shared instance; the writer keeps no state between calls.
         */
        private static CommonReportWriter SC = new CommonReportWriter();

        /**
         * 导出Report对象的XML
         *
         * @param writer 输出流
         * @param report 页面分组
         * @param name   名称
         */
        public void writeReport(XMLPrintWriter writer, Report report, String name) {
            // Every report passed here must be a ResultReport, or the cast fails.
            ResultReport rs = (ResultReport) report;
            writer.startTAG("Report").attr("class",
                    PageRWorkSheet.class.getName()).attr("name", name);
            rs.writeCommonXML(writer);
            writer.end();
        }

    }
}
