package com.fr.io.exporter;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.report.PageReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ExcelExportersTest {

    @Test
    public void xlsHoldsTheCells() throws Exception {
        ExcelExporter exporter = new ExcelExporter();
        exporter.setVersion(Boolean.TRUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, TextExportersTest.book());
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        out.reset();
        exporter.export(out, merged());
        assertEquals(0x31, new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0).getRow(0).getCell((short) 2).getCellStyle().getDataFormat());
        assertEquals("a", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("c", sheet.getRow(0).getCell((short) 2).getRichStringCellValue().getString());
        assertEquals("x, y", sheet.getRow(1).getCell((short) 3).getRichStringCellValue().getString());
    }

    /** A1:A2 merged holding m, n at B2, --5 at C1. */
    private static ResultWorkBook merged() {
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, 1, 2, "m"));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 1, "n"));
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, "--5"));
        PageRWorkBook book = new PageRWorkBook();
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        return book;
    }

    @Test
    public void xlsxStreamedByDefaultOrWhole() throws Exception {
        AbstractAppExporter[] exporters = {new ExcelExporter(), new Excel2007Exporter()};
        for (AbstractAppExporter exporter : exporters) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(out, merged());
            Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
            assertEquals("s", sheet.getSheetName());
            assertEquals("m", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("n", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("A1:A2", sheet.getMergedRegion(0).formatAsString());
            assertNotNull(sheet.getRow(1).getCell(0));
            // text that Excel could take for a formula is formatted as text
            assertEquals("@", sheet.getRow(0).getCell(2).getCellStyle().getDataFormatString());
        }
    }

    @Test
    public void breaksBeforeTheSecondRowAndColumn() throws Exception {
        WorkSheet sheet = new WorkSheet();
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(1, 1, "b");
        CellPageAttr page = new CellPageAttr();
        page.setPageBeforeRow(true);
        page.setPageBeforeColumn(true);
        cell.setCellPageAttr(page);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "a"));
        sheet.addCellElement(cell);
        PageRWorkBook book = new PageRWorkBook();
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        ExcelExporter exporter = new ExcelExporter();
        exporter.setVersion(Boolean.TRUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, book);
        HSSFSheet xls = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertArrayEquals(new int[]{0}, xls.getRowBreaks());
        assertArrayEquals(new short[]{0}, xls.getColumnBreaks());
    }
}
