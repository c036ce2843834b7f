/*
 * Serves data-entry requests against a write session. Each public handler looks up the session by
 * sessionID and returns at once when there is none. Otherwise it picks the sheet named by the
 * "sheetNum" parameter, acts on the sheet object the session holds, and prints a JSON answer. Cell
 * edits and row changes work on that shown sheet. Submit checks the shown sheet, but takes its
 * database actions from the template sheet at the same index. Stash and clear stash touch only
 * stored data, keyed by the current user name and the book path.
 */
package com.fr.web.core.reserve;

import com.fr.base.ResultFormula;
import com.fr.data.Verifier;
import com.fr.data.VerifyResult;
import com.fr.form.ui.Widget;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.report.core.reserve.RelationElem;
import com.fr.report.report.WriteECReport;
import com.fr.report.web.button.write.AppendRowButton;
import com.fr.report.write.ReportWriteAttr;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.SessionDealWith;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.dao.WriteStashDataDAO;
import com.fr.web.utils.WebUtils;
import com.fr.write.cal.WB;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The data entry of a session opened with op=write, sheet "sheetNum" (default 0):
 * op=write_cell&amp;sessionID=..&amp;cell=B1&amp;value=5 sets the cell and answers the cells
 * recalculated, {"C1": 7, ...}; op=write_submit&amp;sessionID=.. checks the sheet's verify rules
 * and, when all pass, runs its submits: {"verify": [failed messages], "submitted": rows};
 * op=write_add_row and op=write_delete_row&amp;sessionID=..&amp;cell=E2, cell being a cell whose
 * widget is an AppendRowButton or a DeleteRowButton, add rows after, or delete, the row of the
 * button's fix cell and answer the sheet's cells, {"A2": "pen", ...};
 * op=write_stash&amp;sessionID=.. stashes the session's entries for the current user and the report,
 * op=write_clear_stash&amp;sessionID=.. drops them: {"stashed": true|false}.
 */
public class WriteService {

    /**
     * Only static handlers, so no instances.
     */
    private WriteService() {
    }

    public static void dealWithCellChange(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        // With no session nothing is printed here; the lookup is given the response for that case.
        if (infor == null) {
            return;
        }
        WB sheet = (WB) infor.getReport2Show(sheetNum(req));
        JSONObject changed = new JSONObject();
        // The cell is named as in the request, e.g. "B1", and gets the raw value string; the
        // session's parameters feed the recalculated formulas, and the elements returned are the
        // cells to report.
        List cells = sheet.recalculateCertainCell(ColumnRow.valueOf(WebUtils.getHTTPRequestParameter(req, "cell")),
                WebUtils.getHTTPRequestParameter(req, "value"), infor.getParameterMap4Execute());
        // A null list answers an empty object {}.
        for (int i = 0; cells != null && i < cells.size(); i++) {
            RelationElem elem = (RelationElem) cells.get(i);
            Object value = elem.getCell().getValue();
            // Each key is rebuilt from the element's column and row, in the same letter-and-number
            // form as the request; a formula is sent as its result so the browser gets plain
            // values.
            changed.put(ColumnRow.valueOf(elem.getCell().getColumn(), elem.getCell().getRow()).toString(),
                    value instanceof ResultFormula ? ((ResultFormula) value).getResult() : value);
        }
        WebUtils.printAsJSON(res, changed);
    }

    public static void dealWithSubmit(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        int sheetNum = sheetNum(req);
        JSONArray failed = new JSONArray();
        // Every verifier of the shown sheet runs; only ERROR results are collected, other statuses
        // are not reported.
        VerifyResult[] results = ((WB) infor.getReport2Show(sheetNum)).checkVerifiers();
        for (int i = 0; i < results.length; i++) {
            if (results[i].getType() == Verifier.Status.ERROR) {
                failed.put(results[i].getMessage());
            }
        }
        // Stays 0 when any check failed or the template has no write attributes, so "submitted": 0
        // alone does not tell which happened.
        int submitted = 0;
        // The database actions come from the template sheet with the same index, not from the
        // shown sheet; a sheet without ReportWriteAttr submits nothing.
        ReportWriteAttr attr = ((WorkSheet) infor.getWorkBookDefine().getTemplateReport(sheetNum)).getAttributeTarget("ReportWriteAttr");
        // A single failed check blocks every submit, so nothing is written unless all checks pass.
        if (failed.length() == 0 && attr != null) {
            // One calculator is shared by all actions; it carries the sheet index as a string and
            // the session's commit attributes, both set before the first submit.
            Calculator calculator = Calculator.createCalculator();
            calculator.setAttribute("sheetNum", String.valueOf(sheetNum));
            infor.setUpAttribute4dbCommit(calculator);
            for (int i = 0; i < attr.getDBWriteActionCount(); i++) {
                // Each action's count is added, e.g. two actions returning 3 and 2 answer 5.
                submitted += attr.getDBWriteAction(i).submit(calculator);
            }
        }
        WebUtils.printAsJSON(res, new JSONObject().put("verify", failed).put("submitted", submitted));
    }

    public static void dealWithStash(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        // The stash is stored under the user name and the book path; clear stash deletes by the
        // same pair, so both must come from the same user and report.
        WriteStashDataDAO.getInstance().saveOrUpdate(ProcessUtils.getCurrentUserName(req), infor.getBookPath(), ProcessTaskImpl.createStashData(infor));
        WebUtils.printAsJSON(res, new JSONObject().put("stashed", true));
    }

    public static void dealWithClearStash(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        WriteStashDataDAO.getInstance().delete(ProcessUtils.getCurrentUserName(req), infor.getBookPath());
        WebUtils.printAsJSON(res, new JSONObject().put("stashed", false));
    }

    public static void dealWithAddRow(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        WB sheet = (WB) infor.getReport2Show(sheetNum(req));
        ColumnRow cell = ColumnRow.valueOf(WebUtils.getHTTPRequestParameter(req, "cell"));
        // The clicked cell's widget decides how many rows are added: an AppendRowButton gives its
        // own count, any other or no widget gives one.
        Widget button = sheet.getWriteCellElement(cell.getColumn(), cell.getRow()).getWidget();
        sheet.appendData(cell, false, button instanceof AppendRowButton ? ((AppendRowButton) button).getCount() : 1, false);
        printCells(res, sheet);
    }

    /** The cells of the deleted row tell the formulas that read them, which then leave them out. */
    public static void dealWithDeleteRow(HttpServletRequest req, HttpServletResponse res, String sessionID) throws Exception {
        ReportSessionIDInfor infor = SessionDealWith.getReportSessionIDInfor(sessionID, res);
        if (infor == null) {
            return;
        }
        WB sheet = (WB) infor.getReport2Show(sheetNum(req));
        sheet.deleteData(ColumnRow.valueOf(WebUtils.getHTTPRequestParameter(req, "cell")));
        // The whole sheet is scanned, not only the deleted row, so every cell whose isExist is
        // false fires a change, including ones left by earlier deletes.
        for (Iterator it = sheet.cellIterator(); it.hasNext(); ) {
            CellElement cell = (CellElement) it.next();
            if (!cell.isExist()) {
                sheet.fireCellValueChange(ColumnRow.valueOf(cell.getColumn(), cell.getRow()), infor.getParameterMap4Execute());
            }
        }
        // printCells skips those non-existing cells, so the deleted row drops out of the answer.
        printCells(res, sheet);
    }

    /** Answers the cells of the sheet that are not deleted, a formula by its result: {"A2": "pen", ...}. */
    static void printCells(HttpServletResponse res, WriteECReport sheet) throws Exception {
        JSONObject cells = new JSONObject();
        for (Iterator it = sheet.cellIterator(); it.hasNext(); ) {
            CellElement cell = (CellElement) it.next();
            // The answer holds every existing cell of the sheet, not only the changed ones.
            if (!cell.isExist()) {
                continue;
            }
            Object value = cell.getValue();
            cells.put(ColumnRow.valueOf(cell.getColumn(), cell.getRow()).toString(),
                    value instanceof ResultFormula ? ((ResultFormula) value).getResult() : value);
        }
        WebUtils.printAsJSON(res, cells);
    }

    private static int sheetNum(HttpServletRequest req) {
        String sheetNum = WebUtils.getHTTPRequestParameter(req, "sheetNum");
        // A missing parameter means sheet 0; a value that is not a number throws
        // NumberFormatException out of the handler.
        return sheetNum == null ? 0 : Integer.parseInt(sheetNum);
    }
}
