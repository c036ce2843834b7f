/*
 * Checks that WebExcelUtils.dealWithUploadExcel reads an uploaded Excel file out of a multipart
 * request and returns it as a WorkBook, or null when no file was sent. part appends one file part
 * after boundary B, and request wraps a finished body in a proxy request that answers the calls a
 * multipart POST needs. The test sends an .xls and an .xlsx built by ExcelReportImporterTest and
 * picks one with fileIndex.
 */
package com.fr.write.web.excel;

import com.fr.io.importer.ExcelReportImporterTest;
import com.fr.main.impl.WorkBook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import static org.junit.Assert.assertNull;

public class WebExcelUtilsTest {

    private static void part(ByteArrayOutputStream body, String name, InputStream content) throws Exception {
        // Every part uses field name "f" and the given filename; a blank line separates the
        // headers from the raw bytes, and a CRLF ends the part.
        body.write(("--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(IOUtils.toByteArray(content));
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** A multipart POST of the body, with the parameter fileIndex. */
    private static HttpServletRequest request(final byte[] body, final String fileIndex) {
        // One stream serves every getInputStream call, so the body can be read only once in all.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(WebExcelUtilsTest.class.getClassLoader(),
                new Class[]{HttpSession.class}, (p, m, a) -> null);
        return (HttpServletRequest) Proxy.newProxyInstance(WebExcelUtilsTest.class.getClassLoader(),
                new Class[]{HttpServletRequest.class}, (p, m, a) -> {
                    // Dispatches on the method name; any other call answers null.
                    switch (m.getName()) {
                        case "getMethod": return "POST";
                        case "getContentType": return "multipart/form-data; boundary=B";
                        case "getContentLength": return body.length;
                        case "getSession": return session;
                        // Only fileIndex is answered, and a null fileIndex stands for an absent
                        // parameter.
                        case "getParameter": return "fileIndex".equals(a[0]) ? fileIndex : null;
                        case "getInputStream": return new ServletInputStream() {
                            public int read() { return in.read(); }
                            // Reports the stream as finished once no bytes are left.
                            public boolean isFinished() { return in.available() == 0; }
                            public boolean isReady() { return true; }
                            public void setReadListener(ReadListener l) { }
                        };
                        default: return null;
                    }
                });
    }

    @Test
    public void uploadedExcelFileBecomesTemplateBook() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, "a.xls", ExcelReportImporterTest.book(new HSSFWorkbook()));
        part(body, "b.xlsx", ExcelReportImporterTest.book(new XSSFWorkbook()));
        // The closing boundary ends the multipart body.
        body.write("--B--\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] bytes = body.toByteArray();
        // Both parts hold workbooks built by the same ExcelReportImporterTest.book, so
        // assertImported holds whichever part is picked.
        ExcelReportImporterTest.assertImported((WorkBook) WebExcelUtils.dealWithUploadExcel(request(bytes, "1"), null));
        // out of range: the first file
        ExcelReportImporterTest.assertImported((WorkBook) WebExcelUtils.dealWithUploadExcel(request(bytes, "5"), null));
        // no file sent
        assertNull(WebExcelUtils.dealWithUploadExcel(request("--B--\r\n".getBytes(StandardCharsets.US_ASCII), null), null));
    }
}
