/*
 * Writes report rows as comma-separated text, one line per row, to a caller-supplied stream. The
 * export entry points take a whole result workbook, a page set or a single report, and each one
 * funnels into exportReport with a row range. exportReport builds each line in a buffer, pads
 * missing cells with empty fields, quotes values that need it, and prints the line through a
 * writer whose charset comes from a plugin provider or the server setting. A usage record is
 * logged after each call to exportReport.
 */
package com.fr.io.exporter;

import com.fr.base.ConfigManager;
import com.fr.base.FRContext;
import com.fr.base.Style;
import com.fr.io.core.ExporterUtils;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.page.ClippedPageProvider;
import com.fr.page.PageSetProvider;
import com.fr.page.PaperSettingProvider;
import com.fr.plugin.ExtraClassManager;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.cell.CellElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.core.ReportUtils;
import com.fr.report.elementcase.ElementGetter;
import com.fr.report.fun.ExportEncodeProvider;
import com.fr.report.report.ECReport;
import com.fr.report.report.ResultReport;
import com.fr.stable.ReportFunctionProcessor;
import com.fr.stable.fun.FunctionProcessor;
import com.fr.stable.monitor.MemoryHelper;
import com.fr.web.core.ReportRepositoryDeal;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.util.Iterator;
import java.util.List;

/**
 * Exporter to csv
 */
public class CSVExporter extends AbstractAppExporter {
    /**
     * Rows run from startRow inclusive to endRow exclusive, and every line is padded to
     * getColumnCount fields.
     */
    public void exportReport(OutputStream outputStream,
                             ElementGetter elementCaseReport, int startRow, int endRow) throws Exception {
        PrintWriter out = new PrintWriter(getOutputWriter(outputStream));
        int reportColumnCount = elementCaseReport.getColumnCount();
        int prevColumn = 0;
        for (int i = startRow; i < endRow; i++){
        	StringBuffer lineBuffer = new StringBuffer();
            Iterator rowIt = elementCaseReport.getRow(i);
            // Reset per row, so the gap filling below always begins at column 0.
            prevColumn = 0;
            while (rowIt.hasNext()){
            	CellElement cellElement = (CellElement) rowIt.next();
	            int col = cellElement.getColumn();
	            // Fills the gap before this cell with empty fields. With cells at columns 0 and 2,
	            // after column 0 prevColumn is 1, so this loop adds one comma and the check below
	            // adds another, giving "a,,b".
	            for (; prevColumn < col; prevColumn++) {
	            	// `-` binds tighter than `&`, so this masks with 8191. The memory check runs
	            	// when prevColumn*i is a multiple of 8192, which includes every time either
	            	// factor is 0.
	            	if((prevColumn*i & (1<<13)-1) == 0){
	                    MemoryHelper.getMemoryAlarmProcessor().interruptIfConditionMet(new Object[0]);
	                }
	                if (prevColumn != 0) {
	                    lineBuffer.append(',');
	                }
	                lineBuffer.append("");
	            }
	            
	            Object o = getCellValue(cellElement);
	            Format fm = cellElement.getStyle().getFormat();
	
	            // Column 0 has no separator in front of it. Every later cell gets exactly one
	            // comma for its own field.
	            if (col != 0) {
	                lineBuffer.append(',');
	            }
	
	            String strValue = Style.valueToText(o, fm);
	            // Values containing an ASCII comma, a full-width comma, a double quote or a line
	            // break are wrapped in double quotes, which keeps them inside one field; their own
	            // quotes are doubled.
	            if (strValue.indexOf(",") != -1 || strValue.indexOf("，") != -1
	                    || strValue.indexOf("\"") != -1 || strValue.indexOf("\n") != -1
	                    || strValue.indexOf("\r") != -1) {
	                strValue = "\"" + strValue.replace("\"", "\"\"") + "\"";
	            }
	            lineBuffer.append(strValue);
	            // The next gap is counted from the column after this cell.
	            prevColumn = col + 1;
            }
            // Pads trailing empty fields. With 4 columns and a last cell at column 2, one more
            // comma is added, giving "a,,b,".
            for (; prevColumn < reportColumnCount; prevColumn++) {
	            if (prevColumn != 0) {
	                lineBuffer.append(',');
	            }
	            lineBuffer.append("");
            }
            out.println(lineBuffer.toString());
        }

        // The writer is flushed but not closed, so the same stream can take the next report or
        // page that the export loops write after this one.
        out.flush();
        FunctionProcessor processor = ExtraClassManager.getInstance().getFunctionProcessor();
        if(processor != null){
        	processor.recordFunction(ReportFunctionProcessor.CSV_EXPORT);
        }
    }

    
    /**
     * A registered CSV encoding provider supplies the whole writer. Otherwise the server charset
     * is used.
     */
    private OutputStreamWriter getOutputWriter (OutputStream outputStream) throws UnsupportedEncodingException {
    	ExportEncodeProvider export = ExtraReportClassManager.getInstance().getCsvExportEncodeProvider();
        if (export != null) {
            return export.getCsvOutputStreamWriter(outputStream);
        } else {
        	return new OutputStreamWriter(outputStream, ConfigManager.getProviderInstance().getServerCharset());
        }
    }

    /**
     * Cells marked not to print their content export as empty text, and null values also become
     * "".
     */
    private Object getCellValue(CellElement cellElement) {
        Object o = cellElement.getValue();
        CellGUIAttr attr = cellElement.getCellGUIAttr();
        if (attr != null && !attr.isPrintContent()) {
            o = "";
        }
        return o == null ? "" : o;
    }


    /**
     * Report i is paired with paper setting i, so the list must hold at least getReportCount
     * entries.
     */
    public void export(OutputStream outputStream, ResultWorkBook wbResult)
            throws Exception {

		List pageSettingList = ReportUtils.getPaperSettingListFromWorkBook(wbResult);

        for (int i = 0, size = wbResult.getReportCount(); i < size; i++) {
        	ResultReport report = wbResult.getResultReport(i);
        	PaperSettingProvider ps = (PaperSettingProvider)pageSettingList.get(i);
            export(outputStream, report, ps);
        }
    }

    @Override
    public void export(OutputStream outputStream, ResultWorkBook wbResultReport, PageSetProvider reportPageSet,
                              ReportRepositoryDeal reportRepositoryDeal, int[] printSetFlag) throws Exception {
        // Only the page set is written. The workbook, repository and print flags are not passed
        // on.
        export(outputStream, reportPageSet);
    }

    /**
     * Exports every row of the report, 0 to getRowCount. Null reports write nothing.
     */
    private void export(OutputStream outputStream, ResultReport report, PaperSettingProvider ps) throws Exception {
        if (report != null) {
        	FRContext.getLogger().info("UnLayerReport start export");
            exportReport(outputStream,  (ECReport)report, 0, ((ECReport)report).getRowCount());
        }
    }

    @Override
    public void export(OutputStream outputStream, PageSetProvider reportPageSet)
            throws Exception {
        // Pages are written one after another into the same stream.
        for (int pagePrintIndex = 0; pagePrintIndex < reportPageSet.size(); pagePrintIndex++) {
        	ClippedPageProvider clippedPage = ExporterUtils.support(reportPageSet.getPage( pagePrintIndex ));

            // The first page that ExporterUtils.support cannot turn into a clipped page stops the
            // loop, so later pages are skipped.
            if (clippedPage == null) {
                break;
            }
            
            exportReport(outputStream, (ElementGetter) clippedPage, 0, ((ElementGetter) clippedPage).getRowCount());
        }
    }
}
