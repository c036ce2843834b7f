/*
 * Answers an export request for a report session: it looks up the session, picks the exporter by
 * the format parameter, sets the response headers through ExportUtils with the URL-encoded report
 * title as the file name, then streams the book into the response. A missing or unknown format
 * gets a 404 with nothing exported, and a missing session ends the call at once.
 */
package com.fr.web.core.reserve;

import com.fr.base.ExcelUtils;
import com.fr.io.exporter.CSVExporter;
import com.fr.io.exporter.ExcelExporter;
import com.fr.io.exporter.PDFExporter2;
import com.fr.io.exporter.TextExporter;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.core.ReportUtils;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.utils.ExportUtils;
import com.fr.web.utils.WebUtils;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The export of a session's result book in the format a request asks for: format=pdf (shown in
 * the page when embedded), excel (xlsx, or xls without POI's xlsx classes), csv or text, as a
 * download named after the report's title.
 */
public class ExportService {

    private ExportService() {
    }

    public static void dealWithExport(HttpServletRequest req, HttpServletResponse res, String sessionID, boolean embed) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        // SessionDealWith is handed the response, so when it finds no session this method just
        // returns without writing anything itself.
        if (infor == null) {
            return;
        }
        String format = WebUtils.getHTTPRequestParameter(req, "format");
        ResultWorkBook book = infor.getWorkBook2Show();
        // The title is URL-encoded as UTF-8 for the file name; URLEncoder turns spaces into plus
        // signs, so "Sales Report" becomes "Sales+Report".
        String name = URLEncoder.encode(infor.getWebTitle(), "UTF-8");
        // Formats are compared ignoring case, so PDF and pdf both pick the PDF exporter; a null
        // format matches no branch and ends in the 404.
        if ("pdf".equalsIgnoreCase(format)) {
            ExportUtils.setPDFContent(res, name, embed);
            new PDFExporter2().export(res.getOutputStream(), book);
        } else if ("excel".equalsIgnoreCase(format)) {
            // The content headers are set before the exporter writes any bytes, because headers
            // can no longer change once the response has started.
            if (ExcelUtils.checkPOIJarExist()) {
                ExportUtils.setExcel2007Content(res, name);
            } else {
                ExportUtils.setExcelContent(res, name);
            }
            new ExcelExporter(ReportUtils.getPaperSettingListFromWorkBook(book)).export(res.getOutputStream(), book);
        } else if ("csv".equalsIgnoreCase(format)) {
            ExportUtils.setCSVContext(res, name);
            new CSVExporter().export(res.getOutputStream(), book);
        } else if ("text".equalsIgnoreCase(format)) {
            ExportUtils.setTextContext(res, name);
            new TextExporter().export(res.getOutputStream(), book);
        } else {
            // The return skips the final flush, since no exporter has written to the stream.
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No exporter for the format " + format);
            return;
        }
        // Flushes what the chosen exporter wrote so it reaches the client.
        res.getOutputStream().flush();
    }
}
