/*
 * Exports the shared fixture books from TextExportersTest to PDF through PDFExporter2 into memory,
 * then parses the bytes back with the bundled PdfReader and text extractor. The tests check the
 * file header, the page count and which text lands on which page. The second test also reads each
 * page's resource dictionary: the Orders page has an XObject entry and the Notes page has none.
 */
package com.fr.io.exporter;

import com.fr.third.com.lowagie.text.pdf.PdfName;
import com.fr.third.com.lowagie.text.pdf.PdfReader;
import com.fr.third.com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PDFExporter2Test {

    @Test
    public void writesEachPageWithItsCellsAsText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PDFExporter2().export(out, TextExportersTest.book());
        byte[] pdf = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare directly against
        // the %PDF header.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        PdfReader reader = new PdfReader(pdf);
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // The extracted text is the assertion message, so a failure shows the page. The quoted
        // value must appear raw, with no CSV-style escaping.
        assertTrue(text, text.contains("a") && text.contains("c") && text.contains("x, \"y\""));
    }

    @Test
    public void writesEachSheetOnOnePageWithItsFloat() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PDFExporter2().export(out, TextExportersTest.orders());
        PdfReader reader = new PdfReader(out.toByteArray());
        // The Orders and Notes sheets are expected to give one page each.
        assertEquals(2, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // the merged cell's text once, written by the table and not painted under it
        assertEquals(text, text.indexOf("Orders"), text.lastIndexOf("Orders"));
        assertTrue(text, text.contains("Total") && text.contains("38"));
        // the floating text, drawn as a picture over the table on its page
        assertNotNull(reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
        // getAsDict returns null when the key is absent, so Notes, which has no float, must carry
        // no XObject entry.
        assertNull(reader.getPageN(2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(2).contains("Owner"));
    }
}
