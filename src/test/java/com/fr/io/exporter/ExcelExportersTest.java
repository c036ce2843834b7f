/*
 * Tests the Excel exporters by exporting small books into a byte buffer and reading the bytes back
 * with POI: HSSF for .xls and XSSF for .xlsx. The tests check cells, merges, number formats,
 * colours, page breaks, float anchors and hidden rows. The helpers merged and xls build result
 * books run in page mode. TextExportersTest supplies the shared books book, orders and template.
 * Calling setVersion(Boolean.TRUE) on ExcelExporter produces output that is read back as .xls;
 * left unset, its output is read as .xlsx.
 */
package com.fr.io.exporter;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.main.workbook.PageRWorkBook;
import com.fr.main.workbook.ResultWorkBook;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.cell.cellattr.CellPageAttr;
import com.fr.report.report.PageReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.stable.unit.FU;
import org.junit.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ExcelExportersTest {

    @Test
    public void xlsHoldsTheCells() throws Exception {
        ExcelExporter exporter = new ExcelExporter();
        exporter.setVersion(Boolean.TRUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, TextExportersTest.book());
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        // reset empties the buffer so the second export starts at offset zero. The first sheet has
        // already been parsed from the earlier bytes.
        out.reset();
        exporter.export(out, merged());
        // C1 of merged holds "--5". The assertion pins the data format index that the .xls export
        // gives that cell.
        assertEquals(0x31, new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0).getRow(0).getCell((short) 2).getCellStyle().getDataFormat());
        assertEquals("a", sheet.getRow(0).getCell((short) 0).getRichStringCellValue().getString());
        assertEquals("c", sheet.getRow(0).getCell((short) 2).getRichStringCellValue().getString());
        // A comma and quotes in the value are read back exactly as the report held them.
        assertEquals("x, \"y\"", sheet.getRow(1).getCell((short) 3).getRichStringCellValue().getString());
    }

    @Test
    public void xlsTakesMoreColoursThanThePaletteHolds() throws Exception {
        WorkSheet sheet = new WorkSheet();
        // Each row gets a different colour (row * 4, 1, 255 - row * 4): row 0 is (0, 1, 255) and
        // row 63 is (252, 1, 3). That makes 64 distinct fills.
        for (int row = 0; row < 64; row++) {
            DefaultTemplateCellElement cell = new DefaultTemplateCellElement(0, row, "c");
            cell.setStyle(Style.DEFAULT_STYLE.deriveBackground(ColorBackground.getInstance(new Color(row * 4, 1, 255 - row * 4))));
            sheet.addCellElement(cell);
        }
        // getFillForegroundColor gives the palette index, not the RGB.
        short last = xls(sheet).getRow(63).getCell((short) 0).getCellStyle().getFillForegroundColor();
        // past the palette's last slot (0x3F) a colour takes the slot of a similar one
        assertTrue(last >= 8 && last <= 0x3F);
    }

    /** A1:A2 merged holding m, n at B2, --5 at C1. */
    private static ResultWorkBook merged() {
        WorkSheet sheet = new WorkSheet();
        // The arguments are column, row, column span and row span, so "m" covers A1 and A2.
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, 1, 2, "m"));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 1, "n"));
        sheet.addCellElement(new DefaultTemplateCellElement(2, 0, "--5"));
        PageRWorkBook book = new PageRWorkBook();
        // Running the sheet with the "page" actor gives the PageReport that the exporters take.
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        return book;
    }

    @Test
    public void xlsxStreamedByDefaultOrWhole() throws Exception {
        // The default ExcelExporter and Excel2007Exporter must give the same .xlsx content.
        AbstractAppExporter[] exporters = {new ExcelExporter(), new Excel2007Exporter()};
        for (AbstractAppExporter exporter : exporters) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(out, merged());
            Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
            assertEquals("s", sheet.getSheetName());
            assertEquals("m", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("n", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("A1:A2", sheet.getMergedRegion(0).formatAsString());
            // The covered cell A2 still exists in the file even though it lies inside the merge.
            assertNotNull(sheet.getRow(1).getCell(0));
            // text that Excel could take for a formula is formatted as text
            assertEquals("@", sheet.getRow(0).getCell(2).getCellStyle().getDataFormatString());
        }
    }

    @Test
    public void xlsxKeepsBlackTextBlack() throws Exception {
        // The same font check runs over three exporters.
        AbstractAppExporter[] exporters = {new ExcelExporter(), new PageExcelExporter(null), new PageToSheetExcelExporter(null)};
        for (AbstractAppExporter exporter : exporters) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(out, TextExportersTest.orders());
            XSSFFont font = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFont();
            assertEquals("SansSerif", font.getFontName());
            // the colour as styles.xml holds it: white would show the text white
            for (CTColor color : font.getCTFont().getColorArray()) {
                // A byte of -1 is 0xFF, so {-1, -1, -1} is the RGB of white.
                assertFalse(Arrays.equals(new byte[]{-1, -1, -1}, color.getRgb()));
            }
        }
    }

    @Test
    public void xlsxWritesWhiteTextWhite() throws Exception {
        AbstractAppExporter[] exporters = {new ExcelExporter(), new PageExcelExporter(null), new PageToSheetExcelExporter(null)};
        for (AbstractAppExporter exporter : exporters) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A foreground of -1 is an int colour with all bits set, so each of its RGB bytes is
            // 0xFF.
            exporter.export(out, TextExportersTest.template("<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"c\"><CellElementList>"
                    + "<C c=\"0\" r=\"0\"><O>White on navy</O><Style><FRFont name=\"SansSerif\" style=\"1\" size=\"12.0\" foreground=\"-1\"/></Style></C></CellElementList></Report></WorkBook>"));
            XSSFFont font = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFont();
            // the colour as styles.xml holds it
            assertArrayEquals(new byte[]{-1, -1, -1}, font.getCTFont().getColorArray(0).getRgb());
        }
    }

    @Test
    public void xlsxWritesTheRowOfAFontOfNoColour() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Excel2007Exporter().export(out, TextExportersTest.orders());
        XSSFSheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        // Row 2 of orders is its total row, and the exporter writes 38 there as a string.
        assertEquals("Total", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("38", sheet.getRow(2).getCell(2).getStringCellValue());
        // createDrawingPatriarch returns the drawing the sheet already has, so the count reflects
        // the shapes the exporter wrote.
        assertEquals(1, sheet.createDrawingPatriarch().getShapes().size());
    }

    /** The first sheet of the .xls the sheet exports to, run in page mode. */
    private static HSSFSheet xls(WorkSheet sheet) throws Exception {
        PageRWorkBook book = new PageRWorkBook();
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        ExcelExporter exporter = new ExcelExporter();
        exporter.setVersion(Boolean.TRUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, book);
        return new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
    }

    @Test
    public void breaksBeforeTheSecondRowAndColumn() throws Exception {
        WorkSheet sheet = new WorkSheet();
        // Cell B2 asks for a page break before its row and before its column.
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(1, 1, "b");
        cell.setCellPageAttr(read(new CellPageAttr(), "<PageAttr pageBeforeRow=\"true\" pageBeforeColumn=\"true\"/>"));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "a"));
        sheet.addCellElement(cell);
        HSSFSheet xls = xls(sheet);
        // POI records a break by the row or column it follows, so a break before the second row
        // shows as 0.
        assertArrayEquals(new int[]{0}, xls.getRowBreaks());
        assertArrayEquals(new short[]{0}, xls.getColumnBreaks());
    }

    @Test
    public void floatAnchoredInsideItsStartColumn() throws Exception {
        WorkSheet sheet = new WorkSheet();
        // Columns A and B are 100 px and 50 px wide at 96 dpi, so column C starts at 150 px.
        sheet.setColumnWidth(0, FU.valueOfPix(100, 96));
        sheet.setColumnWidth(1, FU.valueOfPix(50, 96));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "a"));
        // starts 20 px into column C (150 px from the left)
        sheet.addFloatElement(new FloatElement(FU.valueOfPix(170, 96), FU.valueOfPix(0, 96), FU.valueOfPix(60, 96), FU.valueOfPix(19, 96), "f"));
        PageRWorkBook book = new PageRWorkBook();
        book.addReport("s", (PageReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Excel2007Exporter().export(out, book);
        XSSFSheet xlsx = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        XSSFClientAnchor anchor = (XSSFClientAnchor) xlsx.createDrawingPatriarch().getShapes().get(0).getAnchor();
        assertEquals(2, anchor.getCol1());
        // Anchor offsets are in EMUs, 9525 per pixel at 96 dpi, so 20 px is 190500.
        assertEquals(20 * 9525, anchor.getDx1());
    }

    @Test
    public void hiddenRowLeftOutOfSheetAndFormula() throws Exception {
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, 1));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 1, 2));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 2, 3));
        sheet.addCellElement(new DefaultTemplateCellElement(0, 3, "=SUM(A1:A3)"));
        // A row height of zero hides row 2, which holds the value 2.
        sheet.setRowHeight(1, FU.valueOfPix(0, 96));
        HSSFSheet xls = xls(sheet);
        // The hidden row is left out of the file, so the rows below it move up: row index 1 now
        // holds 3.
        assertEquals(3.0, xls.getRow(1).getCell((short) 0).getNumericCellValue(), 0);
        // The formula moves up one row, and its range shrinks from A1:A3 to A1:A2 to match the
        // removed row. POI gives formula text without the leading "=".
        assertEquals("SUM(A1:A2)", xls.getRow(2).getCell((short) 0).getCellFormula());
    }
}
