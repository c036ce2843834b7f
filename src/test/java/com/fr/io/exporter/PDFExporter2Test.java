package com.fr.io.exporter;

import com.fr.third.com.lowagie.text.pdf.PdfReader;
import com.fr.third.com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PDFExporter2Test {

    @Test
    public void writesEachPageWithItsCellsAsText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PDFExporter2().export(out, TextExportersTest.book());
        byte[] pdf = out.toByteArray();
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        PdfReader reader = new PdfReader(pdf);
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text, text.contains("a") && text.contains("c") && text.contains("x, \"y\""));
    }
}
