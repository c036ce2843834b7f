package com.fr.web.core.reserve;

import com.fr.third.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import com.fr.web.ReportServlet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportletServicesTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("frhome").toFile();
        File demo = new File(home, "reportlets/demo");
        demo.mkdirs();
        Files.write(new File(demo, "hello.cpt").toPath(), ("<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Hello cell</O></C><C c=\"1\" r=\"0\"><O t=\"I\">42</O></C></CellElementList></Report></WorkBook>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("fr.home", home.getPath());
        server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(ReportServlet.class, "/*");
        server.setHandler(handler);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/?";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("fr.home");
    }

    private static HttpURLConnection open(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void exportsPdfAndExcel() throws Exception {
        HttpURLConnection pdf = open("reportlet=demo/hello.cpt&format=pdf");
        assertEquals("application/pdf", pdf.getContentType());
        assertEquals("attachment; filename=hello.pdf", pdf.getHeaderField("Content-disposition"));
        assertTrue(new String(body(pdf), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // Embedded, the PDF is shown in the page.
        assertTrue(open("reportlet=demo/hello.cpt&format=pdf&__embed__=true").getHeaderField("Content-disposition").startsWith("anyword;"));

        HttpURLConnection excel = open("reportlet=demo/hello.cpt&format=excel");
        assertEquals("attachment; filename=hello.xlsx", excel.getHeaderField("Content-disposition"));
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(body(excel)));
        assertEquals("Hello cell", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        assertEquals(42, book.getSheetAt(0).getRow(0).getCell(1).getNumericCellValue(), 0);
    }
}
