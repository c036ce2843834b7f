package com.fr;

import com.fr.base.platform.FilePlatformProvider;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.ReportServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Helpers the tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Reads the object from the XML given and returns it. */
    public static <T extends XMLReadable> T read(T object, String xml) throws Exception {
        XMLableReader.createXMLableReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8").readXMLObject(object);
        return object;
    }

    /** A cell at (c, r) showing the column "name" of the data set "ds", expanded down. */
    public static DefaultTemplateCellElement column(int c, int r, String name) throws Exception {
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(c, r, read(new DSColumn(), "<O><Attributes dsName=\"ds\" columnName=\"" + name + "\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(CellExpandAttr.TOP_TO_BOTTOM);
        cell.setCellExpandAttr(expand);
        return cell;
    }

    /** A new temporary server folder whose reportlets folder holds the files given, as pairs of path and text. */
    public static File home(String... reportlets) throws Exception {
        File home = Files.createTempDirectory("frhome").toFile();
        new File(home, "reportlets").mkdirs();
        for (int i = 0; i < reportlets.length; i += 2) {
            File file = new File(home, "reportlets/" + reportlets[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), reportlets[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return home;
    }

    /** ReportServlet run by Jetty on a free port, fr.home set to the server folder given; closing stops it and gives fr.home back. */
    public static final class Servlet implements AutoCloseable {
        private final Server server;
        private final String oldHome;
        /** The address of the servlet up to its query: "http://localhost:port/?". */
        public final String base;

        /** The options are those of the ServletContextHandler (ServletContextHandler.SESSIONS or NO_SESSIONS). */
        public Servlet(File home, int options) throws Exception {
            oldHome = System.setProperty("fr.home", home.getPath());
            server = new Server(0);
            ServletContextHandler handler = new ServletContextHandler(options);
            handler.addServlet(ReportServlet.class, "/*");
            server.setHandler(handler);
            server.start();
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/?";
        }

        public void close() throws Exception {
            server.stop();
            if (oldHome == null) {
                System.clearProperty("fr.home");
            } else {
                System.setProperty("fr.home", oldHome);
            }
        }
    }

    /** The body of the answer, as UTF-8 text. */
    public static String text(URLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers as the platform's directory a users file of two users, two company roles and a custom role. */
    public static void registerUsers() throws Exception {
        File file = File.createTempFile("users", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), ("user.1 = li01, Li, li01@example.com\n"
                + "user.2 = wang, Wang,\n"
                + "companyrole.10 = 100, Sales, Manager, 1\n"
                + "companyrole.11 = 101, Audit, Clerk, 1 2\n"
                + "customrole.20 = Reviewers, 2\n").getBytes(StandardCharsets.ISO_8859_1));
        StableFactory.registerMarkedObject("PlatformProvider", new FilePlatformProvider(file));
    }
}
