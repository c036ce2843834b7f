package com.fr.web.core.reserve;

import com.fr.io.importer.ExcelReportImporter;
import com.fr.main.TemplateWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.utils.WebUtils;
import com.fr.write.web.excel.WebExcelUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * op=import_excel&amp;sessionID=.. with an Excel file uploaded (multipart) fills the write session's
 * book with the file's values, appending rows where the file has more and deleting the rows it
 * has not, and answers the cells of the sheet "sheetNum" (default 0) that are not deleted:
 * {"A2": "a", ...}.
 */
public class ExcelImportService {

    private ExcelImportService() {
    }

    public static void dealWithImportExcel(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        // A null session ends the request here, and this method writes nothing more.
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        TemplateWorkBook excel = WebExcelUtils.dealWithUploadExcel(req, res);
        if (excel == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No Excel file");
            return;
        }
        // The cast requires the session to show a write book; any other book throws
        // ClassCastException before anything is imported.
        WriteWorkBook book = (WriteWorkBook) infor.getWorkBook2Show();
        ExcelReportImporter.importExcel2Book(book, infor.getTableDataSource(), excel, infor.getParameterMap4Execute());
        // sheetNum picks only the sheet answered, not the one imported; a non-numeric value throws
        // NumberFormatException after the book has already changed.
        String sheetNum = WebUtils.getHTTPRequestParameter(req, "sheetNum");
        WriteService.printCells(res, book.getWriteReport(sheetNum == null ? 0 : Integer.parseInt(sheetNum)));
    }
}
