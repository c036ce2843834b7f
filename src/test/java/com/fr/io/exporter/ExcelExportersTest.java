package com.fr.io.exporter;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

public class ExcelExportersTest {

    @Test
    public void xlsHoldsTheCells() throws Exception {
        ExcelExporter exporter = new ExcelExporter();
        exporter.setVersion(Boolean.TRUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, TextExportersTest.book());
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertEquals("a", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("c", sheet.getRow(0).getCell((short) 2).getRichStringCellValue().getString());
        assertEquals("x, y", sheet.getRow(1).getCell((short) 3).getRichStringCellValue().getString());
    }

    @Test
    public void xlsxByDefault() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExcelExporter().export(out, TextExportersTest.book());
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertEquals("s", sheet.getSheetName());
        assertEquals("a", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("x, y", sheet.getRow(1).getCell(3).getStringCellValue());
    }
}
