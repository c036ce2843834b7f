/*
 * Builds Excel workbooks with POI, writes them to bytes and imports them with ExcelReportImporter,
 * then checks the resulting WorkBook. book(Workbook) writes a sheet named "data" into any POI
 * Workbook and returns its bytes as a stream, and assertImported checks what the import of that
 * sheet must contain; neither is called by this class's tests. The two tests build HSSF files
 * directly: one checks a merged region whose cells mostly do not exist, the other checks that a
 * picture lands on its anchor cell.
 */
package com.fr.io.importer;

import com.fr.base.Formula;
import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.main.impl.WorkBook;
import com.fr.report.cell.CellElement;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.unit.OLDPIX;
import com.fr.stable.unit.PT;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExcelReportImporterTest {

    /** A sheet "data": a bold red merged title A1:B1 on yellow, a number, a decimal, a formula and a date. */
    public static InputStream book(Workbook wb) throws Exception {
        Sheet s = wb.createSheet("data");
        // POI measures width in 1/256 of a character, so this is 20 characters wide, and
        // assertImported expects 140 OLDPIX for it.
        s.setColumnWidth(1, 20 * 256);
        Row r0 = s.createRow(0);
        r0.setHeightInPoints(30);
        Cell title = r0.createCell(0);
        title.setCellValue("title");
        Font font = wb.createFont();
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle st = wb.createCellStyle();
        st.setFont(font);
        st.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        st.setFillPattern(CellStyle.SOLID_FOREGROUND);
        title.setCellStyle(st);
        // B1 is created empty, so the merge A1:B1 covers two existing cells.
        r0.createCell(1);
        s.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        Row r1 = s.createRow(1);
        r1.createCell(0).setCellValue(3);
        Cell money = r1.createCell(1);
        money.setCellValue(1234.5);
        CellStyle ms = wb.createCellStyle();
        // The positive section has two decimals and a thousands separator, so assertImported
        // expects 1234.5 to format as "1,234.50".
        ms.setDataFormat(wb.createDataFormat().getFormat("#,##0.00_);[Red](#,##0.00)"));
        money.setCellStyle(ms);
        r1.createCell(2).setCellFormula("A2*B2");
        Cell date = r1.createCell(3);
        // new Date(0) is the epoch. With the built-in format index 14, which POI treats as a date
        // format, the importer should return a Date rather than a number.
        date.setCellValue(new Date(0));
        CellStyle ds = wb.createCellStyle();
        ds.setDataFormat((short) 14);
        date.setCellStyle(ds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook is written fully into memory before the stream is wrapped, so the importer
        // reads a complete file.
        wb.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public static void assertImported(WorkBook book) {
        assertEquals("data", book.getReportName(0));
        WorkSheet sheet = (WorkSheet) book.getReport(0);
        CellElement title = sheet.getCellElement(0, 0);
        assertEquals("title", title.getValue());
        // The A1:B1 merge becomes a column span of 2 and a row span of 1.
        assertEquals(2, title.getColumnSpan());
        assertEquals(1, title.getRowSpan());
        Style style = title.getStyle();
        assertTrue(style.getFRFont().isBold());
        assertEquals(Color.RED, style.getFRFont().getForeground());
        assertEquals(Color.YELLOW, ((ColorBackground) style.getBackground()).getColor());
        // The two sides use different units, so both are converted to FU before comparing.
        assertEquals(new OLDPIX(140).toFU(), sheet.getColumnWidth(1).toFU());
        assertEquals(new PT(30).toFU(), sheet.getRowHeight(0).toFU());

        // getCellValue takes the column first, then the row, so (0, 1) is A2. The boxed Integer 3
        // must equal the imported value.
        assertEquals(3, sheet.getCellValue(0, 1));
        assertEquals(1234.5, sheet.getCellValue(1, 1));
        assertEquals("1,234.50", sheet.getCellElement(1, 1).getStyle().getFormat().format(1234.5));
        // The formula text set as "A2*B2" is expected back with a leading "=".
        assertEquals("=A2*B2", ((Formula) sheet.getCellValue(2, 1)).getContent());
        assertTrue(sheet.getCellValue(3, 1) instanceof Date);
    }

    @Test
    public void mergedRegionOverMissingCells() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet s = wb.createSheet("s");
        s.createRow(0).createCell(0).setCellValue("a");
        // The merge A1:B2 covers three cells that were never created, yet A1 must still get a row
        // span of 2.
        s.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        WorkBook book = new ExcelReportImporter().generateWorkBookByStream(new ByteArrayInputStream(out.toByteArray()));
        CellElement a = ((WorkSheet) book.getReport(0)).getCellElement(0, 0);
        assertEquals("a", a.getValue());
        assertEquals(2, a.getRowSpan());
    }

    @Test
    public void pictureLandsOnItsAnchorCell() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFPatriarch drawing = wb.createSheet("s").createDrawingPatriarch();
        // A comment shape at column 5, row 5 shares the drawing with the picture, so the importer
        // meets a non-picture shape first.
        drawing.createCellComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 5, 5, (short) 6, 6)).setString(new HSSFRichTextString("note"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 4 by 3 pixels, so a width of 4 identifies it after import.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // The anchor's top-left corner is column 2, row 3, and that is where the picture is
        // expected as a cell value.
        drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 2, 3, (short) 4, 5), wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        WorkBook book = new ExcelReportImporter().generateWorkBookByStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(4, ((BufferedImage) ((WorkSheet) book.getReport(0)).getCellValue(2, 3)).getWidth());
    }
}
