package com.fr;

import com.fr.base.platform.FilePlatformProvider;
import com.fr.report.cell.DefaultTemplateCellElement;
import com.fr.report.cell.cellattr.CellExpandAttr;
import com.fr.report.cell.cellattr.core.group.DSColumn;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;
import com.fr.web.ReportServlet;
import com.fr.web.core.process.reportprocess.dao.ProcessDAOManager;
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
        // The bytes are UTF-8 and the reader is told UTF-8. The two must agree or non-ASCII text
        // in the XML reads wrong.
        XMLableReader.createXMLableReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8").readXMLObject(object);
        return object;
    }

    /** A cell at (c, r) showing the column "name" of the data set "ds", expanded down. */
    public static DefaultTemplateCellElement column(int c, int r, String name) throws Exception {
        // The name goes into the XML attribute as it stands, so it must not hold a quote, "<" or
        // "&".
        DefaultTemplateCellElement cell = new DefaultTemplateCellElement(c, r, read(new DSColumn(), "<O><Attributes dsName=\"ds\" columnName=\"" + name + "\"/></O>"));
        CellExpandAttr expand = new CellExpandAttr();
        expand.setDirection(CellExpandAttr.TOP_TO_BOTTOM);
        cell.setCellExpandAttr(expand);
        return cell;
    }

    /** A new temporary server folder whose reportlets folder holds the files given, as pairs of path and text. */
    public static File home(String... reportlets) throws Exception {
        // Each call makes a new folder, so servers started on different homes share no reportlets.
        File home = Files.createTempDirectory("frhome").toFile();
        new File(home, "reportlets").mkdirs();
        // The arguments come in pairs of path and text. An odd count fails with
        // ArrayIndexOutOfBoundsException when the last text is read.
        for (int i = 0; i < reportlets.length; i += 2) {
            File file = new File(home, "reportlets/" + reportlets[i]);
            // Makes any subfolders named in the path, such as "a/b.cpt", before the file is
            // written.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), reportlets[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return home;
    }

    /**
     * ReportServlet run by Jetty on a free port, fr.home set to the server folder given and
     * fr.platform.users to the users file; closing stops it and gives fr.home back.
     */
    public static final class Servlet implements AutoCloseable {
        private final Server server;
        private final String oldHome;
        /** The address of the servlet up to its query: "http://localhost:port/?". */
        public final String base;

        /** The options are those of the ServletContextHandler (ServletContextHandler.SESSIONS or NO_SESSIONS). */
        public Servlet(File home, int options) throws Exception {
            // Both properties are set before the server starts so the servlet sees them from its
            // first request. The old fr.home is kept so close can give it back.
            oldHome = System.setProperty("fr.home", home.getPath());
            System.setProperty("fr.platform.users", users().getPath());
            // Port 0 lets the system pick a free port, so tests running together do not collide.
            server = new Server(0);
            ServletContextHandler handler = new ServletContextHandler(options);
            handler.addServlet(ReportServlet.class, "/*");
            server.setHandler(handler);
            server.start();
            // The real port is known only after start. Connector 0 is the single one that
            // Server(int) makes.
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/?";
        }

        public void close() throws Exception {
            server.stop();
            // System.setProperty rejects a null value, so a home that was unset is cleared
            // instead.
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

    private static File users;

    /**
     * The users file of the tests: two users, two company roles and a custom role. Every directory
     * the tests make reads it, as ProcessUtils keeps the first directory it finds.
     */
    public static synchronized File users() throws Exception {
        // Made once per JVM and shared, which is why the method is synchronized. deleteOnExit
        // removes it when the JVM ends.
        if (users == null) {
            users = File.createTempFile("users", ".properties");
            users.deleteOnExit();
            // Written as ISO-8859-1, the encoding of .properties files; the text is plain ASCII.
            // User 2 has an empty last field.
            Files.write(users.toPath(), ("user.1 = li01, Li, li01@example.com\n"
                    + "user.2 = wang, Wang,\n"
                    + "companyrole.10 = 100, Sales, Manager, 1\n"
                    + "companyrole.11 = 101, Audit, Clerk, 1 2\n"
                    + "customrole.20 = Reviewers, 2\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        return users;
    }

    /** Registers the users file as the platform's directory. */
    public static void registerUsers() throws Exception {
        StableFactory.registerMarkedObject("PlatformProvider", new FilePlatformProvider(users()));
    }

    /** Points the platform's database at the JDBC URL with the workflow's and the stashes' tables (its managers may have been made on another). */
    public static void platformDB(String url) throws Exception {
        // The property is set first so each manager checks and makes its tables on this URL rather
        // than on the one it was built with.
        System.setProperty("fr.platform.db", url);
        ProcessDAOManager.getReportProcessJDBCDAOManager().checkTables();
        ProcessDAOManager.getProcessNodeJDBCDAOManager().checkTables();
        ProcessDAOManager.getProcessTaskJDBCDAOManager().checkTables();
        ProcessDAOManager.getProcessTaskImplJDBCDAOManager().checkTables();
        ProcessDAOManager.getProcessLogJDBCDAOManager().checkTables();
        ProcessDAOManager.getStashDataJDBCDAOManager().checkTables();
    }
}
