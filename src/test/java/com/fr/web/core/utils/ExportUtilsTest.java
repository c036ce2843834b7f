/*
 * Calls the ExportUtils helpers directly on POI sheets wrapped in the exporter's Hssf and Xssf
 * wrappers, covering both .xls and .xlsx: print setup and margins, header and footer codes, sheet
 * names, pictures, value coercion and the download headers of each export format. Small factories
 * build the report settings and the header/footer provider. The response passed to the header
 * setters is a proxy that records what they set, so no servlet is needed.
 */
package com.fr.web.core.utils;

import com.fr.base.Margin;
import com.fr.base.PaperSize;
import com.fr.base.headerfooter.DateHFElement;
import com.fr.base.headerfooter.NewLineHFElement;
import com.fr.base.headerfooter.NumberOfPageHFElement;
import com.fr.base.headerfooter.PageNumberHFElement;
import com.fr.base.headerfooter.TextHFElement;
import com.fr.base.headerfooter.TimeHFElement;
import com.fr.general.FRFont;
import com.fr.io.exporter.poi.wrapper.HssfClientAnchorWrapper;
import com.fr.io.exporter.poi.wrapper.HssfFooterWrapper;
import com.fr.io.exporter.poi.wrapper.HssfHeaderWrapper;
import com.fr.io.exporter.poi.wrapper.HssfPatriarchWrapper;
import com.fr.io.exporter.poi.wrapper.HssfPrintSetupWrapper1;
import com.fr.io.exporter.poi.wrapper.HssfSheetWrapper;
import com.fr.io.exporter.poi.wrapper.HssfWorkbookWrapper;
import com.fr.io.exporter.poi.wrapper.XssfClientAnchorWrapper;
import com.fr.io.exporter.poi.wrapper.XssfHeaderWrapper;
import com.fr.io.exporter.poi.wrapper.XssfPatriarchWrapper;
import com.fr.io.exporter.poi.wrapper.XssfPrintSetupWrapper1;
import com.fr.io.exporter.poi.wrapper.XssfSheetWrapper;
import com.fr.io.exporter.poi.wrapper.XssfWorkbookWrapper;
import com.fr.page.ReportHFProvider;
import com.fr.page.ReportSettingsProvider;
import com.fr.report.stable.ReportSettings;
import com.fr.stable.unit.INCH;
import com.fr.stable.unit.MM;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPictureData;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFSheet;
import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletResponse;

import static com.fr.TestSupport.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExportUtilsTest {

	/**
	 * Report settings with the page order and vertical centering given, a 0.5 inch header and a 10
	 * mm footer.
	 */
	private static ReportSettingsProvider settings(final int pageOrder, final boolean verticalCenter) throws Exception {
		// Vertical centering is set through the XML reader, and the rest through setters.
		ReportSettings settings = read(new ReportSettings(), "<ReportSettings isVerticalCenterOnPage=\"" + verticalCenter + "\"/>");
		settings.setPageOrder(pageOrder);
		settings.setHeaderHeight(new INCH(0.5f));
		settings.setFooterHeight(new MM(10));
		return settings;
	}

	/**
	 * A header/footer provider over the three element lists given; paint does nothing, because
	 * these tests use only the lists.
	 */
	private static ReportHFProvider hf(final List left, final List center, final List right) {
		return new ReportHFProvider() {
			public List getLeftList() {
				return left;
			}

			public List getCenterList() {
				return center;
			}

			public List getRightList() {
				return right;
			}

			public void paint(java.awt.Graphics2D g2d, java.awt.geom.Rectangle2D area, int contentWidth, int pageNumber,
					int totalPages, int firstPage, boolean isPrint, int resolution) {
			}
		};
	}

	@Test
	public void printSetupChoosesExcelPaperAndMargins() throws Exception {
		HSSFSheet xls = new HSSFWorkbook().createSheet("a");
		// Each report paper size is paired with the POI paper code it must map to: A6 is expected
		// as the code 70, and a size with no match, here 1 by 2 inches, falls back to A4.
		Object[][] papers = {
				{PaperSize.PAPERSIZE_A4, HSSFPrintSetup.A4_PAPERSIZE},
				{PaperSize.PAPERSIZE_LETTER, HSSFPrintSetup.LETTER_PAPERSIZE},
				{PaperSize.PAPERSIZE_HALFLETTER, PrintSetup.STATEMENT_PAPERSIZE},
				{PaperSize.PAPERSIZE_LEGAL, HSSFPrintSetup.LEGAL_PAPERSIZE},
				{PaperSize.PAPERSIZE_LEDGER, PrintSetup.LEDGER_PAPERSIZE},
				{PaperSize.PAPERSIZE_A6, (short) 70},
				{new PaperSize(new INCH(1), new INCH(2)), HSSFPrintSetup.A4_PAPERSIZE},
		};
		// The same sheet is set up again for each size, so the orientation and margin checks after
		// the loop see the last call.
		for (Object[] paper : papers) {
			ExportUtils.dealWithPrintSetUp(new HssfPrintSetupWrapper1(xls.getPrintSetup()), (PaperSize) paper[0], 0, settings(0, false));
			assertEquals(paper[1], xls.getPrintSetup().getPaperSize());
		}
		// With 0 as both the third argument and the page order, neither landscape nor
		// left-to-right is set; the .xlsx case below passes 1 for both.
		assertFalse(xls.getPrintSetup().getLandscape());
		assertFalse(xls.getPrintSetup().getLeftToRight());
		// Header and footer heights become the header and footer margins in inches: 0.5 inch stays
		// 0.5, and 10 mm (0.3937 inch) comes out as 0.394.
		assertEquals(0.5, xls.getPrintSetup().getHeaderMargin(), 0);
		assertEquals(0.394, xls.getPrintSetup().getFooterMargin(), 0);

		// Margin takes top, left, bottom and right; 20 mm is 0.787 inch at three places, like the
		// footer above.
		Margin margin = new Margin(new INCH(1), new MM(20), new INCH(0.25f), new INCH(0.75f));
		ExportUtils.dealWithAlignAndMargin(new HssfSheetWrapper(xls), settings(0, true), margin);
		assertTrue(xls.getVerticallyCenter(false));
		assertEquals(1, xls.getMargin(HSSFSheet.TopMargin), 0);
		assertEquals(0.787, xls.getMargin(HSSFSheet.LeftMargin), 0);
		assertEquals(0.25, xls.getMargin(HSSFSheet.BottomMargin), 0);
		assertEquals(0.75, xls.getMargin(HSSFSheet.RightMargin), 0);

		// The .xlsx case goes through its own wrappers but must give the same paper codes and
		// inches.
		XSSFSheet xlsx = new XSSFWorkbook().createSheet();
		ExportUtils.dealWithPrintSetUp(new XssfPrintSetupWrapper1(xlsx.getPrintSetup()), PaperSize.PAPERSIZE_A3, 1, settings(1, false));
		ExportUtils.dealWithAlignAndMargin(new XssfSheetWrapper(xlsx), settings(1, false), margin);
		assertEquals(PrintSetup.A3_PAPERSIZE, xlsx.getPrintSetup().getPaperSize());
		assertTrue(xlsx.getPrintSetup().getLandscape());
		assertTrue(xlsx.getPrintSetup().getLeftToRight());
		assertEquals(0.5, xlsx.getMargin(Sheet.HeaderMargin), 0);
		assertEquals(0.787, xlsx.getMargin(Sheet.LeftMargin), 0);
		assertEquals(0.75, xlsx.getMargin(Sheet.RightMargin), 0);
	}

	@Test
	public void headerAndFooterTextFromElements() {
		// Each element's header code is prefixed by its font, written as name and style in quotes
		// and then &size.
		FRFont bold = FRFont.getInstance("Arial", Font.BOLD, 12);
		FRFont plain = FRFont.getInstance("Arial", Font.PLAIN, 10);
		FRFont boldItalic = FRFont.getInstance("Serif", Font.BOLD + Font.ITALIC, 9);
		List left = Arrays.asList(new TextHFElement("Sales", bold), new PageNumberHFElement(plain),
				new NewLineHFElement(plain), new NumberOfPageHFElement(plain));
		List center = Arrays.asList(new DateHFElement(FRFont.getInstance("Serif", Font.ITALIC, 8)), new TimeHFElement(boldItalic));
		ReportHFProvider provider = hf(left, center, Collections.emptyList());

		HSSFSheet xls = new HSSFWorkbook().createSheet("a");
		ExportUtils.applyReportHFHeader(provider, new HssfHeaderWrapper(xls.getHeader()));
		ExportUtils.applyReportHFFooter(provider, new HssfFooterWrapper(xls.getFooter()));
		// Each element gets its own font prefix even where the font repeats: text follows a space,
		// the page number is &P, the page count is &N, and the new-line element adds only its
		// prefix and a space.
		String expectedLeft = "&\"Arial,Bold\"&12 Sales&\"Arial,Plain\"&10 &P&\"Arial,Plain\"&10 &\"Arial,Plain\"&10 &N";
		// The date is &D and the time &T; the style Bold+Italic is spelled "Bold Italic".
		String expectedCenter = "&\"Serif,Italic\"&8 &D&\"Serif,Bold Italic\"&9 &T";
		assertEquals(expectedLeft, xls.getHeader().getLeft());
		assertEquals(expectedCenter, xls.getHeader().getCenter());
		// An empty list gives an empty section.
		assertEquals("", xls.getHeader().getRight());
		// The footer is built from the same provider lists, so its left part matches the header's.
		assertEquals(expectedLeft, xls.getFooter().getLeft());

		XSSFSheet xlsx = new XSSFWorkbook().createSheet();
		ExportUtils.applyReportHFHeader(provider, new XssfHeaderWrapper(xlsx.getHeader()));
		assertEquals(expectedCenter, xlsx.getHeader().getCenter());
	}

	@Test
	public void sheetNamesAreCutAndKeptUnique() {
		HSSFWorkbook xls = new HSSFWorkbook();
		xls.createSheet("Sales");
		xls.createSheet("Sheet1");
		xls.createSheet("tmp");
		// The last sheet is renamed; "Sales" is already the name of another sheet, so it gets
		// Sheet2 in its place.
		ExportUtils.setSheetName(new HssfWorkbookWrapper(xls), "Sales");
		assertEquals("Sheet2", xls.getSheetName(2));
		// An empty name leaves the last sheet as Sheet2.
		ExportUtils.setSheetName(new HssfWorkbookWrapper(xls), "");
		assertEquals("Sheet2", xls.getSheetName(2));

		XSSFWorkbook xlsx = new XSSFWorkbook();
		xlsx.createSheet();
		// A name of 40 characters is cut to its first 30.
		ExportUtils.setSheetName(new XssfWorkbookWrapper(xlsx), "0123456789012345678901234567890123456789");
		assertEquals("012345678901234567890123456789", xlsx.getSheetName(0));
	}

	@Test
	public void picturesAreAddedAsPngAtTheAnchor() throws Exception {
		// A blank 4 by 3 image; only its encoding as PNG is checked.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		// The first four bytes of every PNG file.
		byte[] pngStart = {(byte) 0x89, 'P', 'N', 'G'};

		HSSFWorkbook xls = new HSSFWorkbook();
		HSSFSheet sheet = xls.createSheet("a");
		HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) 0, 0, (short) 2, 2);
		HssfPatriarchWrapper patriarch = new HssfPatriarchWrapper(sheet.createDrawingPatriarch());
		// The first argument decides the anchor type: null leaves it at 0 and "v" sets 2, and
		// after both calls the saved file holds a single picture.
		ExportUtils.dealWithBufferImage(null, new HssfClientAnchorWrapper(anchor), patriarch, image, new HssfWorkbookWrapper(xls));
		assertEquals(0, anchor.getAnchorType());
		ExportUtils.dealWithBufferImage("v", new HssfClientAnchorWrapper(anchor), patriarch, image, new HssfWorkbookWrapper(xls));
		assertEquals(2, anchor.getAnchorType());
		// The workbook is written out and read back, so the picture check sees what a saved file
		// holds.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xls.write(out);
		List pictures = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getAllPictures();
		assertEquals(1, pictures.size());
		assertArrayEquals(pngStart, Arrays.copyOf(((HSSFPictureData) pictures.get(0)).getData(), 4));

		XSSFWorkbook xlsx = new XSSFWorkbook();
		XSSFDrawing drawing = xlsx.createSheet().createDrawingPatriarch();
		XSSFClientAnchor xAnchor = new XSSFClientAnchor(0, 0, 0, 0, 0, 0, 2, 2);
		// For .xlsx the same call leaves one shape on the drawing and one PNG picture in the
		// workbook.
		ExportUtils.dealWithBufferImage("v", new XssfClientAnchorWrapper(xAnchor), new XssfPatriarchWrapper(drawing), image, new XssfWorkbookWrapper(xlsx));
		assertEquals(2, xAnchor.getAnchorType());
		assertEquals(1, drawing.getShapes().size());
		assertArrayEquals(pngStart, Arrays.copyOf(xlsx.getAllPictures().get(0).getData(), 4));
	}

	@Test
	public void numbersAndLineBreaksAreCoerced() {
		DecimalFormat number = new DecimalFormat("0.00");
		// Of these inputs only "12.5" comes back as a number; "1.2.3" and "-4" come back unchanged
		// as text, and a date format leaves "12" as text too.
		assertEquals(12.5, ExportUtils.checkNumberFormat(number, "12.5"));
		assertEquals("1.2.3", ExportUtils.checkNumberFormat(number, "1.2.3"));
		assertEquals("-4", ExportUtils.checkNumberFormat(number, "-4"));
		assertEquals("12", ExportUtils.checkNumberFormat(new SimpleDateFormat("yyyy"), "12"));

		// An escaped \n (a backslash and n) becomes a real line feed, CR LF and a lone CR both
		// become LF, and null passes through.
		assertEquals("a\nb", ExportUtils.replaceNewLineChar("a\\nb"));
		assertEquals("a\nb\nc", ExportUtils.replaceNewLineChar("a\r\nb\rc"));
		assertNull(ExportUtils.replaceNewLineChar(null));
	}

	/**
	 * Runs one header setter against a proxy response: a call with one argument, the content type,
	 * is recorded under "type", and a call with two is recorded under its first argument as the
	 * header name, with its last argument as the value.
	 */
	private static void assertHeaders(Consumer<HttpServletResponse> call, String type, String extension) {
		final Map<String, String> written = new HashMap<String, String>();
		call.accept((HttpServletResponse) Proxy.newProxyInstance(ExportUtilsTest.class.getClassLoader(),
				new Class[]{HttpServletResponse.class}, (proxy, method, args) -> {
					// A later call with the same name overwrites the earlier one, so only the last
					// value of each header is checked.
					written.put(args.length == 1 ? "type" : (String) args[0], (String) args[args.length - 1]);
					return null;
				}));
		assertEquals(type, written.get("type"));
		assertEquals(extension, written.get("extension"));
		// Every format sends the file name r with its own extension as an attachment.
		assertEquals("attachment; filename=r." + extension, written.get("Content-disposition"));
	}

	@Test
	public void downloadHeaders() {
		assertHeaders(r -> ExportUtils.setPDFContent(r, "r", false), "application/pdf", "pdf");
		assertHeaders(r -> ExportUtils.setExcelContent(r, "r"), "application/x-excel", "xls");
		assertHeaders(r -> ExportUtils.setExcel2007Content(r, "r"), "application/x-excel", "xlsx");
		assertHeaders(r -> ExportUtils.setWordConetent(r, "r"), "application/msword", "doc");
		assertHeaders(r -> ExportUtils.setZipContext(r, "r", true), "application/zip", "zip");
		// Zip with false sets no content type, so "type" stays null.
		assertHeaders(r -> ExportUtils.setZipContext(r, "r", false), null, "zip");
		assertHeaders(r -> ExportUtils.setSVGContext(r, "r"), "image/svg+xml", "svg");
		// CSV, text, cpt and html are all sent as application/octet-stream.
		assertHeaders(r -> ExportUtils.setCSVContext(r, "r"), "application/octet-stream", "csv");
		assertHeaders(r -> ExportUtils.setTextContext(r, "r"), "application/octet-stream", "txt");
		assertHeaders(r -> ExportUtils.setImageContext(r, "r", "png"), "image/png", "png");
		assertHeaders(r -> ExportUtils.setCPTContext(r, "r"), "application/octet-stream", "cpt");
		assertHeaders(r -> ExportUtils.setHTMLContext(r, "r"), "application/octet-stream", "html");
	}
}
