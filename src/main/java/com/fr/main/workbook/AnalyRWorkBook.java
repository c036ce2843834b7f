/*
 * A result workbook for analysis output that ignores null reports, rejects index -1 and writes
 * itself with the full workbook XML under the VRWorkBook tag.
 */
package com.fr.main.workbook;

import com.fr.report.report.AnalyReport;
import com.fr.report.report.Report;
import com.fr.stable.xml.XMLPrintWriter;

import java.util.Map;

/**
* 报表结果工作簿
*/
public class AnalyRWorkBook extends AbstractResWorkBook implements
        AnalyWorkBook {

    public final static String XML_TAG = "VRWorkBook";

    /**
     * constructor
     * @param parameterMap 参数
     */
    public AnalyRWorkBook(Map parameterMap) {
        super(parameterMap);
    }

    /**
     * 添加Report
     *
     * @param report report
     */
    @Override
    public void addReport(String reportName, Report report) {
        // A null report is ignored rather than added.
        if(report == null){
            return;
        }
        super.addReport(reportName, report);
    }

    /**
     * 取得ResultWorkSheet对象
     *
     * @param idx index
     * @return ResultWorkSheet
     */
    public Report getAnalyReport(int idx) {
        if (idx == -1) {
            // Only -1 is rejected here; any other out-of-range index is left to the superclass.
            throw new UnsupportedOperationException();
        }
        return super.getReport(idx);
    }

    /**
     * 返回sheet在结果工作簿中的位置
     *
     * @param sheet sheet
     * @return index
     */
    public int getReportIndex(AnalyReport sheet) {
        // Returns -1 for null without asking the superclass.
        if (sheet == null) {
            return -1;
        }
        return super.getReportIndex(sheet);
    }


    public String openTag() {
        return XML_TAG;
    }

    @Override
    public void mainContentWriteXML(XMLPrintWriter writer) {
        // Uses the full writeXML, unlike the paged workbook, which writes the common form.
        writeXML(writer);
    }
}
