package com.fr.web.core.reserve;

import com.fr.TestSupport;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.json.JSONObject;
import com.fr.io.importer.ExcelReportImporter;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.write.cal.WB;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fr.TestSupport.read;
import static com.fr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExcelImportServiceTest {

    /** An .xls: the title "name" over the names a to d in column A, then the row "total", "end". */
    static byte[] xls() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet s = wb.createSheet("s");
        s.createRow(0).createCell(0).setCellValue("name");
        for (int i = 1; i <= 4; i++) {
            s.createRow(i).createCell(0).setCellValue(String.valueOf((char) ('a' + i - 1)));
        }
        Row f = s.createRow(5);
        f.createCell(0).setCellValue("total");
        f.createCell(1).setCellValue("end");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /** A sheet with A1 "name" over the data column A2 on ds (2 rows) and the cells given. */
    private static WB entry(PageRWorkBook book, DefaultTemplateCellElement... cells) throws Exception {
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"name\"/></Columns><Rows><R><V>x</V></R><R><V>y</V></R></Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "name"));
        sheet.addCellElement(column(0, 1, "ds", "name", CellExpandAttr.TOP_TO_BOTTOM));
        for (DefaultTemplateCellElement cell : cells) {
            sheet.addCellElement(cell);
        }
        Actor actor = ActorFactory.getActor("write");
        WB wb = (WB) sheet.execute(new HashMap<String, Object>(), actor);
        WriteWorkBook result = (WriteWorkBook) actor.createResultBook(null);
        result.addReport("s", wb);
        ExcelReportImporter.importExcel2Book(result, book,
                new ExcelReportImporter().generateWorkBookByStream(new ByteArrayInputStream(xls())), new HashMap<String, Object>(), false);
        for (int i = 1; i <= 4; i++) {
            assertEquals(String.valueOf((char) ('a' + i - 1)), wb.getCellValue(0, i));
        }
        return wb;
    }

    @Test
    public void excelRowsFillAndAppendTheDataColumn() throws Exception {
        WB wb = entry(new PageRWorkBook(), new DefaultTemplateCellElement(0, 2, "total"), new DefaultTemplateCellElement(1, 2, "end"));
        // The footer row matched in the file ends the data rows: it is not taken as a fifth name.
        assertEquals("total", wb.getCellValue(0, 5));
        assertEquals(6, wb.getRowCount());
    }

    /**
     * Importing in both directions: beside the data column, a second family (B1 across over B2 down, on
     * a data set of one row) gives no cells to add, and A2 takes the rows.
     */
    @Test
    public void bothDirectionsLeaveACrossFamilyOfSingleCopiesOut() throws Exception {
        PageRWorkBook book = new PageRWorkBook();
        book.putTableData("one", read(new EmbeddedTableData(), "<T><Columns><C name=\"k\"/></Columns><Rows><R><V>q</V></R></Rows></T>"));
        System.setProperty("fr.importDoubleDir", "true");
        try {
            entry(book, column(1, 0, "one", "k", CellExpandAttr.LEFT_TO_RIGHT), column(1, 1, "one", "k", CellExpandAttr.TOP_TO_BOTTOM));
        } finally {
            System.clearProperty("fr.importDoubleDir");
        }
    }

    private static DefaultTemplateCellElement column(int c, int r, String ds, String name, byte dir) throws Exception {
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(c, r, read(new DSColumn(), "<O><Attributes dsName=\"" + ds + "\" columnName=\"" + name
                + "\"/><RG class=\"com.fr.report.cell.cellattr.core.group.FunctionGrouper\" divideMode=\"1\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(dir);
        cell.setCellExpandAttr(expand);
        return cell;
    }

    @Test
    public void uploadedExcelFillsTheWriteSession() throws Exception {
        File home = TestSupport.home("names.cpt", "<WorkBook><TableDataMap><TableData name=\"ds\" class=\"com.fr.data.impl.EmbeddedTableData\">"
                + "<Columns><C name=\"name\"/></Columns><Rows><R><V>x</V></R><R><V>y</V></R></Rows></TableData></TableDataMap>"
                + "<Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList><C c=\"0\" r=\"0\"><O>name</O></C>"
                + "<C c=\"0\" r=\"1\"><O t=\"XMLable\" class=\"com.fr.report.cell.cellattr.core.group.DSColumn\"><Attributes dsName=\"ds\" columnName=\"name\"/>"
                + "<RG class=\"com.fr.report.cell.cellattr.core.group.FunctionGrouper\" divideMode=\"1\"/></O><Expand dir=\"0\"/>"
                + "<Widget class=\"com.fr.form.ui.TextEditor\" widgetName=\"name\"/></C></CellElementList></Report></WorkBook>");
        try (TestSupport.Servlet servlet = new TestSupport.Servlet(home, ServletContextHandler.SESSIONS)) {
            String base = servlet.base;
            Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(text((HttpURLConnection) new URL(base + "reportlet=names.cpt&op=write").openConnection()));
            assertTrue(m.find());
            HttpURLConnection c = (HttpURLConnection) new URL(base + "op=import_excel&sessionID=" + m.group(1)).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
            try (OutputStream out = c.getOutputStream()) {
                out.write("--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"n.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(xls());
                out.write("\r\n--B--\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            JSONObject cells = new JSONObject(text(c));
            assertEquals("d", cells.getString("A5"));
        }
    }
}
