package com.fr.web;

import com.fr.json.JSONArray;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportServletTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("frhome").toFile();
        File demo = new File(home, "reportlets/demo");
        demo.mkdirs();
        Files.write(new File(demo, "hello.cpt").toPath(), ("<WorkBook><Report class=\"com.fr.report.worksheet.WorkSheet\" name=\"s1\"><CellElementList>"
                + "<C c=\"0\" r=\"0\"><O>Hello cell</O></C><C c=\"1\" r=\"0\"><O t=\"I\">42</O></C></CellElementList></Report></WorkBook>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, "reportlets/Top.cpt").toPath(), "<WorkBook/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, "reportlets/notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        System.setProperty("fr.home", home.getPath());
        System.setProperty("fr.platform.users", new File(home, "users.properties").getPath());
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
        System.clearProperty("fr.platform.users");
    }

    private static String get(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void opensAReportletAndShowsItsPages() throws Exception {
        String html = get("reportlet=demo/hello.cpt");
        assertTrue(html, html.contains("<title>hello</title>"));
        Matcher m = Pattern.compile("sessionID = \"(\\d+)\"").matcher(html);
        assertTrue(html, m.find());
        String page = get("op=page_content&sessionID=" + m.group(1) + "&pn=1");
        assertTrue(page, page.contains("pages=\"1\"") && page.contains("Hello cell") && page.contains("42"));
        // Past the last page the last page is shown.
        assertEquals(page, get("op=page_content&sessionID=" + m.group(1) + "&pn=5"));
    }

    @Test
    public void listsTheReportletTree() throws Exception {
        // Folders first, then templates by name in any case; other files are left out.
        JSONArray tree = new JSONArray(get("op=reportlets"));
        assertEquals(2, tree.length());
        assertEquals("demo", tree.getJSONObject(0).getString("text"));
        assertEquals("demo/hello.cpt", tree.getJSONObject(0).getJSONArray("ChildNodes").getJSONObject(0).getString("path"));
        assertEquals("Top.cpt", tree.getJSONObject(1).getString("path"));
    }
}
