/*
 * Exports paged books through the three paged Excel exporters and reads the bytes back with POI to
 * check where the pages land. PageExcelExporter is expected to stitch the pages into one sheet.
 * PageToSheetExcelExporter writes one sheet per page, named Page1, Page2 and so on.
 * LargeDataPageExcelExporter writes a zip whose entries are .xls files. Every export goes to
 * memory: output from an exporter given setVersion(Boolean.TRUE) is opened as HSSF, and output
 * from one left unset is opened as XSSF. Two tests take their books from template XML via
 * TextExportersTest.template, to check pages laid across and down and to check that book
 * protection survives zipping.
 */
package com.fr.io.exporter;

import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.report.PageReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PagedExcelExportersTest {

    /**
     * Both the fixture and the assertions use this value: row index ROWS - 1 = 119 holds "r119",
     * the last value.
     */
    private static final int ROWS = 120;

    /** One column of ROWS rows "r0".."r119": three A4 pages. */
    private static ResultWorkBook book() {
        WorkSheet sheet = new WorkSheet();
        for (int r = 0; r < ROWS; r++) {
            sheet.addCellElement(new DefaultTemplateCellElement(0, r, "r" + r));
        }
        PageRWorkBook book = new PageRWorkBook();
        // Running the sheet through the "page" actor yields the paged result that PageRWorkBook
        // stores. The cast relies on that result being a PageReport.
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        return book;
    }

    /**
     * A new book is built on every call, so one test can export the fixture twice, once per
     * format.
     */
    private static byte[] export(AbstractAppExporter exporter) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, book());
        return out.toByteArray();
    }

    @Test
    public void pagesStitchedBackIntoOneSheet() throws Exception {
        ExcelExporter xls = new PageExcelExporter(null);
        // With the version flag set, the output is read back as an .xls workbook.
        xls.setVersion(Boolean.TRUE);
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(export(xls))).getSheetAt(0);
        assertEquals("r119", sheet.getRow(ROWS - 1).getCell((short) 0).getRichStringCellValue().getString());
        // The same exporter class without setVersion must produce bytes that XSSFWorkbook can
        // open.
        Sheet xlsx = new XSSFWorkbook(new ByteArrayInputStream(export(new PageExcelExporter(null)))).getSheetAt(0);
        assertEquals("r119", xlsx.getRow(ROWS - 1).getCell(0).getStringCellValue());
        // Stitching must add nothing after the data, so row index 120 must not exist.
        assertNull(xlsx.getRow(ROWS));
    }

    @Test
    public void onePagePerSheet() throws Exception {
        ExcelExporter xls = new PageToSheetExcelExporter(null);
        xls.setVersion(Boolean.TRUE);
        HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export(xls)));
        XSSFWorkbook xlsx = new XSSFWorkbook(new ByteArrayInputStream(export(new PageToSheetExcelExporter(null))));
        assertEquals(book.getNumberOfSheets(), xlsx.getNumberOfSheets());
        // The sheet count is not fixed by the test. last is zero-based and the name is one-based:
        // with three sheets, last is 2 and the expected name is "Page3".
        int last = book.getNumberOfSheets() - 1;
        assertEquals("Page" + (last + 1), book.getSheetName(last));
        assertEquals("Page" + (last + 1), xlsx.getSheetName(last));
        HSSFSheet lastPage = book.getSheetAt(last);
        // The last row of the final page holds "r119", so no data row is lost between pages.
        assertEquals("r119", lastPage.getRow(lastPage.getLastRowNum()).getCell((short) 0).getRichStringCellValue().getString());
    }

    @Test
    public void largeDataZipPutsPagesAcrossAndDown() throws Exception {
        // two columns of 400 px and two rows of 600 px: four A4 pages, two across and two down
        ResultWorkBook book = TextExportersTest.template("<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"w\">"
                + "<RowHeight>22860000,22860000</RowHeight><ColumnWidth>15240000,15240000</ColumnWidth><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>a1</O></C><C c=\"1\" r=\"0\"><O>b1</O></C><C c=\"0\" r=\"1\"><O>a2</O></C><C c=\"1\" r=\"1\"><O>b2</O></C>"
                + "</CellElementList></Report></WorkBook>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LargeDataPageExcelExporter(null, true).export(out, book);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
        // Only the first entry is read. readAllBytes stops at the entry's end, because
        // ZipInputStream reports end of stream there.
        zip.getNextEntry();
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0);
        // The four pages must merge back into one 2x2 grid. getLastRowNum is zero-based, so 1
        // means two rows, and the across page's b1 lands in column 1 beside a1.
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("b1", sheet.getRow(0).getCell((short) 1).getRichStringCellValue().getString());
        assertEquals("a2", sheet.getRow(1).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("b2", sheet.getRow(1).getCell((short) 1).getRichStringCellValue().getString());
    }

    @Test
    public void largeDataZipKeepsTheBookProtection() throws Exception {
        ResultWorkBook book = TextExportersTest.template("<WorkBook><ReportExportAttr><ExcelExportAttr password=\"secret\" protectedWord=\"lock\"/></ReportExportAttr>"
                + "<Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"w\"><CellElementList><C c=\"0\" r=\"0\"><O>a1</O></C></CellElementList></Report></WorkBook>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LargeDataPageExcelExporter(null, true).export(out, book);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
        zip.getNextEntry();
        HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes()));
        // Both the workbook's write protection and the sheet protection, set in ReportExportAttr,
        // must survive into the zipped file.
        assertTrue(xls.isWriteProtected());
        assertTrue(xls.getSheetAt(0).getProtect());
    }

    @Test
    public void largeDataZipsXlsFiles() throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export(new LargeDataPageExcelExporter(null, true))));
        ZipEntry entry = zip.getNextEntry();
        // The entry is named after the report "s", with the suffix _1 and the .xls extension.
        assertEquals("s_1.xls", entry.getName());
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())).getSheetAt(0);
        assertEquals("r119", sheet.getRow(ROWS - 1).getCell((short) 0).getRichStringCellValue().getString());
        // All 120 rows fit in one file, so the zip holds no second entry.
        assertNull(zip.getNextEntry());
    }
}
