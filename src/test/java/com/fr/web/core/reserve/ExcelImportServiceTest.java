package com.fr.web.core.reserve;

import com.fr.TestSupport;
import com.fr.base.Formula;
import com.fr.base.ResultFormula;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.file.DatasourceManager;
import com.fr.form.ui.TextEditor;
import com.fr.io.exporter.ExcelExporter;
import com.fr.io.importer.ExcelReportImporter;
import com.fr.json.JSONObject;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.WriteWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.WriteCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.report.report.PageReport;
import com.fr.report.stable.fun.Actor;
import com.fr.report.worksheet.WorkSheet;
import com.fr.script.Calculator;
import com.fr.stable.ActorFactory;
import com.fr.stable.ColumnRow;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;
import com.fr.write.cal.WB;
import com.fr.write.config.InsertConfig;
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fr.TestSupport.read;
import static com.fr.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExcelImportServiceTest {

    /** The lines of an .xls: the title "name" over the names a to d in column A, then the row "total", "end". */
    private static final String[] NAMES = {"name", "a", "b", "c", "d", "total,end"};

    /** An .xls of one sheet of the lines given, its cells separated by commas. */
    static byte[] xls(String... lines) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet s = wb.createSheet("s");
        for (int i = 0; i < lines.length; i++) {
            // split drops trailing empty strings, so "total" gives a single cell and "mug,5" gives
            // two under a three-cell title.
            String[] cells = lines[i].split(",");
            Row row = s.createRow(i);
            for (int j = 0; j < cells.length; j++) {
                row.createCell(j).setCellValue(cells[j]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // HSSFWorkbook writes the binary .xls format that generateWorkBookByStream reads back.
        wb.write(out);
        return out.toByteArray();
    }

    /** A sheet with A1 "name" over the data column A2 on ds (2 rows) and the cells given. */
    private static WB entry(PageRWorkBook book, DefaultTemplateCellElement... cells) throws Exception {
        // ds has two rows, x and y; the file has four names, so the data column must grow by two.
        book.putTableData("ds", read(new EmbeddedTableData(), "<T><Columns><C name=\"name\"/></Columns><Rows><R><V>x</V></R><R><V>y</V></R></Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "name"));
        sheet.addCellElement(column(0, 1, "ds", "name", CellExpandAttr.TOP_TO_BOTTOM, 1));
        for (DefaultTemplateCellElement cell : cells) {
            sheet.addCellElement(cell);
        }
        Actor actor = ActorFactory.getActor("write");
        // The write actor turns the template into the write sheet. It is put in a result book
        // under "s" because the import fills that book.
        WB wb = (WB) sheet.execute(new HashMap<String, Object>(), actor);
        WriteWorkBook result = (WriteWorkBook) actor.createResultBook(null);
        result.addReport("s", wb);
        ExcelReportImporter.importExcel2Book(result, book,
                new ExcelReportImporter().generateWorkBookByStream(new ByteArrayInputStream(xls(NAMES))), new HashMap<String, Object>(), false);
        // A2 to A5 hold a to d: the two data rows were overwritten and two rows appended.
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
        // Title, four names and the footer row: 6 rows.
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
        // The property switches the import to both directions. It is cleared in finally so other
        // tests in the same JVM see the default.
        System.setProperty("fr.importDoubleDir", "true");
        try {
            WB wb = entry(book, column(1, 0, "one", "k", CellExpandAttr.LEFT_TO_RIGHT, 1), column(1, 1, "one", "k", CellExpandAttr.TOP_TO_BOTTOM, 1));
            // B1's single copy is not spread across: no column is added
            assertEquals(2, wb.getColumnCount());
            // B1 keeps the one value of "one".
            assertEquals("q", wb.getCellValue(1, 0));
        } finally {
            System.clearProperty("fr.importDoubleDir");
        }
    }

    /** A data column of ds (grouped with divideMode 0, listed with 1) at (c, r), expanded in dir. */
    private static DefaultTemplateCellElement column(int c, int r, String ds, String name, byte dir, int divideMode) throws Exception {
        // divideMode 0 groups equal values into one cell; 1 lists every row.
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(c, r, read(new DSColumn(), "<O><Attributes dsName=\"" + ds + "\" columnName=\"" + name
                + "\"/><RG class=\"com.fr.report.cell.cellattr.core.group.FunctionGrouper\" divideMode=\"" + divideMode + "\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(dir);
        cell.setCellExpandAttr(expand);
        cell.setWidget(new TextEditor());
        return cell;
    }

    /**
     * A sheet of items: "name", "qty" over the data columns A2 (divideMode given) and B2 of the rows given, and the
     * footer "total" with the kept sum of B2 below them.
     */
    private static WorkSheet items(String rows, int divideMode) throws Exception {
        PageRWorkBook book = new PageRWorkBook();
        book.putTableData("items", read(new EmbeddedTableData(), "<T><Columns><C name=\"name\"/><C name=\"qty\"/></Columns><Rows>" + rows + "</Rows></T>"));
        WorkSheet sheet = new WorkSheet();
        sheet.setBook(book);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "name"));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 0, "qty"));
        sheet.addCellElement(column(0, 1, "items", "name", CellExpandAttr.TOP_TO_BOTTOM, divideMode));
        sheet.addCellElement(column(1, 1, "items", "qty", CellExpandAttr.TOP_TO_BOTTOM, 1));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 2, "total"));
        Formula sum = new Formula("=SUM(B2)");
        // Kept on write, the sum stays a formula in the write sheet and is recalculated after the
        // import.
        sum.setReserveOnWriteOrAnaly(true);
        sheet.addCellElement(new DefaultTemplateCellElement(1, 2, sum));
        return sheet;
    }

    /** The write sheet of three items (pen, book, lamp) with the .xls given imported as the server does. */
    private static WB importInto3Items(byte[] xls) throws Exception {
        Actor actor = ActorFactory.getActor("write");
        // Listed with divideMode 1: pen, book and lamp fill rows 2 to 4, and the footer is on row
        // 5.
        WorkSheet sheet = items("<R><V>pen</V><V>2</V></R><R><V>book</V><V>3</V></R><R><V>lamp</V><V>1</V></R>", 1);
        WB wb = (WB) sheet.execute(new HashMap<String, Object>(), actor);
        WriteWorkBook result = (WriteWorkBook) actor.createResultBook(null);
        result.addReport("s", wb);
        ExcelReportImporter.importExcel2Book(result, sheet.getBook(), new ExcelReportImporter().generateWorkBookByStream(new ByteArrayInputStream(xls)),
                new HashMap<String, Object>());
        return wb;
    }

    private static boolean deleted(WB wb, int column, int row) {
        return ((WriteCellElement) wb.getCellElement(column, row)).isDel();
    }

    /** A file of fewer rows fills the first data rows and deletes the others, which a submit leaves out; the footer stays below them. */
    @Test
    public void fewerRowsFillTheFirstDataRowsAndDeleteTheOthers() throws Exception {
        // One data row against three: row 2 is filled, rows 3 and 4 are marked deleted but kept,
        // so the footer stays on row 5.
        WB wb = importInto3Items(xls("name,qty", "cup,4", "total"));
        assertEquals("cup", wb.getCellValue(0, 1));
        assertEquals("4", wb.getCellValue(1, 1));
        assertTrue(!deleted(wb, 1, 1) && deleted(wb, 0, 2) && deleted(wb, 1, 3));
        assertEquals("total", wb.getCellValue(0, 4));
        assertEquals(5, wb.getRowCount());
        // the total sums the rows left
        assertEquals("4", String.valueOf(((ResultFormula) wb.getCellValue(1, 4)).getResult()));
    }

    /** A file of as many rows, one column wider, adds no row: B2 has as many cells as A2, one under each of them. */
    @Test
    public void asManyRowsInAWiderFileAddNoRow() throws Exception {
        // The note column has no cell in the sheet and is ignored. Three file rows over three data
        // rows: 5 rows, as before.
        WB wb = importInto3Items(xls("name,qty,note", "cup,4,n", "mug,5", "jar,6", "total"));
        assertEquals(5, wb.getRowCount());
        assertEquals("jar", wb.getCellValue(0, 3));
        assertEquals("6", wb.getCellValue(1, 3));
    }

    /**
     * The .xls the sheet exports with its names grouped (pen merged over two rows) imported: the two rows of pen hang
     * on the one merged cell, so an edit of it reaches the qty of both, as a submit reads them.
     */
    @Test
    public void rowsUnderAMergedCellOfTheFileHangOnIt() throws Exception {
        // divideMode 0 groups the two pen rows, so the export merges pen over both.
        WorkSheet grouped = items("<R><V>pen</V><V>2</V></R><R><V>pen</V><V>5</V></R><R><V>book</V><V>3</V></R><R><V>lamp</V><V>1</V></R>", 0);
        PageRWorkBook page = new PageRWorkBook();
        // The page actor gives the page report that ExcelExporter writes.
        page.addReport("s", (PageReport) grouped.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        ExcelExporter exporter = new ExcelExporter();
        exporter.setVersion(Boolean.TRUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, page);
        WB wb = importInto3Items(out.toByteArray());
        // The file has four rows (pen, pen, book, lamp) for three data rows, and the two pen rows
        // share one name cell spanning 2 rows.
        assertEquals(2, wb.getCellElement(0, 2).getRowSpan());
        // One edit of the merged cell reaches both pen rows.
        wb.recalculateCertainCell(ColumnRow.valueOf(0, 1), "pencil", new HashMap());
        InsertConfig config = new InsertConfig("MERGED_IMPORT");
        config.addColumn("NAME", ColumnRow.valueOf(0, 1));
        config.addColumn("QTY", ColumnRow.valueOf(1, 1));
        Calculator calculator = Calculator.createCalculator();
        // The write action reads the sheet it submits from the calculator's DMLReport attribute.
        calculator.setAttribute(DMLReport.class, wb);
        try (Connection conn = DatasourceManager.getProviderInstance().getConnection(null)) {
            conn.createStatement().execute("CREATE TABLE MERGED_IMPORT (NAME VARCHAR(20), QTY VARCHAR(20))");
            new DBWriteAction(null, config).submit(calculator);
            ResultSet rs = conn.createStatement().executeQuery("SELECT NAME, QTY FROM MERGED_IMPORT");
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(", ");
            }
            // Both pen rows are written with the new name, in sheet order.
            assertEquals("pencil 2, pencil 5, book 3, lamp 1, ", rows.toString());
        }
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
            // The write page prints its session as sessionID = "…"; the upload names that session.
            Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(text((HttpURLConnection) new URL(base + "reportlet=names.cpt&op=write").openConnection()));
            assertTrue(m.find());
            HttpURLConnection c = (HttpURLConnection) new URL(base + "op=import_excel&sessionID=" + m.group(1)).openConnection();
            c.setDoOutput(true);
            // The multipart body is written by hand. Its parts need CRLF line ends, and the
            // closing boundary ends in "--".
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
            try (OutputStream out = c.getOutputStream()) {
                out.write("--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"n.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(xls(NAMES));
                out.write("\r\n--B--\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            JSONObject cells = new JSONObject(text(c));
            // A5 is the fifth row in sheet notation, the fourth name: d. The answer maps cell
            // names to the values imported.
            assertEquals("d", cells.getString("A5"));
        }
    }
}
