/*
 * Checks the HTML that HTMLOutlet writes for one executed page: plain and coloured cells, a float
 * drawn as an absolutely positioned div that holds a base64 image, how that float is split across
 * frozen panes, and vertical centring on the page. page builds and executes a small sheet and
 * returns its first page, html renders that page through a PageCellWriter into a div tag and
 * returns the markup, and floatDiv pulls the float's style and image data out of that markup for
 * the assertions.
 */
package com.fr.web.output.html;

import com.fr.base.Style;
import com.fr.base.background.ColorBackground;
import com.fr.page.ReportPageProvider;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.FloatElement;
import com.fr.report.report.ResultECReport;
import com.fr.report.stable.ReportSettings;
import com.fr.report.worksheet.WorkSheet;
import com.fr.stable.ActorFactory;
import com.fr.stable.ColumnRow;
import com.fr.stable.html.Tag;
import com.fr.stable.unit.OLDPIX;
import com.fr.web.core.ReportRepositoryDeal;
import com.fr.web.output.html.chwriter.PageCellWriter;
import org.junit.Test;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HTMLOutletTest {

    /** Page 1 of a sheet with "Hello", a red "World" beside it, "x" and "y" in row 2 (72 x 19 pixel cells), and a blue 30 x 10 float F1. */
    public static ReportPageProvider page(ReportSettings settings, int floatLeft, int floatTop) {
        // The float's left and top come from the arguments in OLDPIX, and the tests read them back
        // as the same pixel numbers.
        WorkSheet sheet = new WorkSheet();
        sheet.addCellElement(new DefaultTemplateCellElement(0, 0, "Hello"));
        DefaultTemplateCellElement red = new DefaultTemplateCellElement(1, 0, "World");
        red.setStyle(Style.DEFAULT_STYLE.deriveBackground(ColorBackground.getInstance(Color.red)));
        sheet.addCellElement(red);
        sheet.addCellElement(new DefaultTemplateCellElement(0, 1, "x"));
        sheet.addCellElement(new DefaultTemplateCellElement(1, 1, "y"));
        FloatElement fe = new FloatElement(new OLDPIX(floatLeft), new OLDPIX(floatTop), new OLDPIX(30), new OLDPIX(10), "F");
        fe.setName("F1");
        fe.setStyle(Style.DEFAULT_STYLE.deriveBackground(ColorBackground.getInstance(Color.blue)));
        sheet.addFloatElement(fe);
        // With null the sheet keeps its default report settings.
        if (settings != null) {
            sheet.setReportSettings(settings);
        }
        // The sheet is executed with an empty parameter map and the "page" actor, and its result
        // is cast to ResultECReport so that it can be paged.
        ResultECReport rs = (ResultECReport) sheet.execute(new HashMap<String, Object>(), ActorFactory.getActor("page"));
        return rs.generateReportPageSet(null).getPage(0);
    }

    private static String html(ReportPageProvider page, ColumnRow frozen) throws Exception {
        // The handler answers null for every call, so a request method with a primitive return
        // type would throw NullPointerException if it were called.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HTMLOutletTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (p, m, a) -> null);
        ReportRepositoryDeal repo = new ReportRepositoryDeal(req, null);
        HTMLOutlet outlet = new HTMLOutlet(page, new PageCellWriter(repo, 0, page.getReportSettings(), false), repo);
        // Tests pass null for an unfrozen page and B2 for frozen panes.
        outlet.setFrozenColumnRow(frozen);
        StringBuilder sb = new StringBuilder();
        outlet.out(new Tag("div")).writeHtml(sb);
        return sb.toString();
    }

    private static String floatDiv(String html) {
        // Group 1 is the style of the div named F1, and group 2 is the text after "base64," in the
        // inner div's style, up to the first single quote.
        Matcher m = Pattern.compile("<div name=\"F1\" style=\"([^\"]*)\"><div style=\"[^\"]*base64,([^']*)'").matcher(html);
        assertTrue(html, m.find());
        // The base64 alphabet has no "|", so callers that split on it always get exactly the style
        // and the image data.
        return m.group(1) + "|" + m.group(2);
    }

    @Test
    public void writesCellsAndFloatingElement() throws Exception {
        String html = html(page(null, 100, 50), null);
        assertTrue(html.contains(">Hello</td>") && html.contains(">y</td>"));
        assertTrue(html.contains("background-color:rgb(255,0,0)"));
        String[] f = floatDiv(html).split("\\|");
        // Without frozen panes, left and top equal the 100 and 50 given to page.
        assertEquals("overflow:hidden;position:absolute;left:100px;top:50px;width:30px;height:10px;", f[0]);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(f[1])));
        assertEquals(30, image.getWidth());
        // The decoded image keeps the float's 30 pixel width, and pixel (2,2) has the float's blue
        // background.
        assertEquals(Color.blue.getRGB(), image.getRGB(2, 2));
    }

    @Test
    public void frozenPanesTakeTheirPartOfTheFloat() throws Exception {
        // Frozen at B2: a float wholly right of column A and below row 1 goes into the center pane.
        String html = html(page(null, 100, 50), ColumnRow.valueOf(1, 1));
        int center = html.indexOf("frozen-center");
        assertTrue(center > 0 && html.indexOf("name=\"F1\"") > center);
        // With column A 72 wide and row 1 19 high, the float at (100,50) moves to (100-72, 50-19)
        // = (28,31) inside the center pane.
        assertTrue(floatDiv(html).startsWith("overflow:hidden;position:absolute;left:28px;top:31px;width:30px;height:10px;"));
        // One over A1:B2 is cut at the frozen edges: the piece above row 2 keeps its place, the
        // piece left of column B lies under row 1 on the page, the rest at the center pane's corner.
        html = html(page(null, 60, 15), ColumnRow.valueOf(1, 1));
        // The float spans x 60..90 and y 15..25, so its top strip y 15..19 stays 30 wide at
        // (60,15).
        assertTrue(html.contains("left:60px;top:15px;width:30px;height:4px;"));
        // Below row 1 and left of x 72: width 72-60 = 12 and height 25-19 = 6.
        assertTrue(html.contains("left:60px;top:19px;width:12px;height:6px;"));
        // The remaining piece is 90-72 = 18 by 6, and it is placed at the corner of the center
        // pane.
        assertTrue(html.indexOf("left:0px;top:0px;width:18px;height:6px;") > html.indexOf("frozen-center"));
    }

    @Test
    public void centersVerticallyBetweenHeaderAndFooter() throws Exception {
        ReportSettings settings = read(new ReportSettings(), "<ReportSettings isVerticalCenterOnPage=\"true\"/>");
        // A footer height of 100 is taken out of the free height below.
        settings.setFooterHeight(new OLDPIX(100));
        ReportPageProvider page = page(settings, 100, 50);
        String html = html(page, null);
        // Free height is the page height minus both margins at 96 dpi, the footer and the content.
        int free = page.getWebPageHeight() - page.getMarginTop().toPixI(96) - page.getMarginBottom().toPixI(96) - 100 - page.getContentHeight();
        // free / 2.0 is a double, so the expected text always carries a decimal part; for example,
        // a top margin of 96 and free of 201 give "top:196.5px".
        assertTrue(html, html.contains("top:" + (page.getMarginTop().toPixI(96) + free / 2.0) + "px"));
    }
}
