/*
 * Paints report pages into an RGB BufferedImage with PagePainter at 96 dpi and samples pixels to
 * check what was drawn. paint() sizes the image from the page's web width and height. Sample
 * points are offset by the page margins converted at the same 96 dpi. The last test checks row
 * heights of the executed report instead of pixels.
 */
package com.fr.page;

import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellGUIAttr;
import com.fr.report.report.ResultECReport;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.web.output.html.HTMLOutletTest;
import org.junit.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PagePainterTest {

    private static BufferedImage paint(ReportPageProvider page) {
        BufferedImage image = new BufferedImage(page.getWebPageWidth(), page.getWebPageHeight(), BufferedImage.TYPE_INT_RGB);
        // The resolution 96 must match the toPixI(96) used for the margins, or the sampled pixels
        // would miss their cells.
        new PagePainter(page, image.createGraphics(), 96, false).convert();
        return image;
    }

    @Test
    public void paintsCellsAndFloatingElement() {
        ReportPageProvider page = HTMLOutletTest.page(null, 100, 50);
        BufferedImage image = paint(page);
        int x = page.getMarginLeft().toPixI(96), y = page.getMarginTop().toPixI(96);
        // A new TYPE_INT_RGB image starts black, so white in the margin shows that the painter
        // filled the page white.
        assertEquals(Color.white.getRGB(), image.getRGB(2, 2));
        // B1 (72..144 x 0..19) is red, the float F1 (100..130 x 50..60) blue below the cells.
        assertEquals(Color.red.getRGB(), image.getRGB(x + 140, y + 16));
        assertEquals(Color.blue.getRGB(), image.getRGB(x + 115, y + 55));
        // y + 62 is below the float's bottom at 60, so the pixel must be white again.
        assertEquals(Color.white.getRGB(), image.getRGB(x + 115, y + 62));
        boolean text = false;
        // The text colour is not fixed, so any non-white pixel inside A1 away from its edges
        // counts as painted text.
        for (int i = x + 2; i < x + 70; i++) {
            for (int j = y + 2; j < y + 18; j++) {
                text |= image.getRGB(i, j) != Color.white.getRGB();
            }
        }
        assertTrue("Hello is painted in A1", text);
    }

    @Test
    public void backgroundOnlyWhereCellPrintsIt() throws Exception {
        WorkSheet sheet = new WorkSheet();
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(0, 0, "");
        cell.setStyle(Style.DEFAULT_STYLE.deriveBackground(ColorBackground.getInstance(Color.red)));
        // printBackground="false" must keep the red style background off the page, so the sampled
        // pixel inside A1 stays white.
        cell.setCellGUIAttr(read(new CellGUIAttr(), "<CellGUIAttr printBackground=\"false\"/>"));
        sheet.addCellElement(cell);
        // Paper settings are passed as null, and the single cell lands on page 0.
        ReportPageProvider page = ((ResultECReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"))).generateReportPageSet(null).getPage(0);
        assertEquals(Color.white.getRGB(), paint(page).getRGB(page.getMarginLeft().toPixI(96) + 10, page.getMarginTop().toPixI(96) + 10));
    }

    @Test
    public void carriageReturnBreaksTheLineLikeNewline() {
        WorkSheet sheet = new WorkSheet();
        String[] texts = {"a\rb", "a\nb", "a"};
        for (int row = 0; row < texts.length; row++) {
            DefaultTemplateCellElement cell = new DefaultTemplateCellElement(0, row, texts[row]);
            cell.setCellGUIAttr(new CellGUIAttr()); // rows fit their cells' height
            sheet.addCellElement(cell);
        }
        ResultECReport rs = (ResultECReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        // "a\nb" must make its row taller than plain "a". Row 0's "a\rb" must then match row 1's
        // height, so \r breaks the line as \n does.
        assertTrue(rs.getRowHeight(1).toFU() > rs.getRowHeight(2).toFU());
        assertEquals(rs.getRowHeight(1), rs.getRowHeight(0));
    }
}
