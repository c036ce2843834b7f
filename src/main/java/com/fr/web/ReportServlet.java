package com.fr.web;

import com.fr.base.FRContext;
import com.fr.base.platform.FilePlatformProvider;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.web.ServletContext;
import com.fr.web.core.IdGenerator;
import com.fr.web.core.ReportWebUtils;
import com.fr.web.core.process.ProcessBridge;
import com.fr.web.core.process.reportprocess.dao.WriteStashDataDAO;
import com.fr.web.core.reserve.ExcelImportService;
import com.fr.web.core.reserve.PageContentService;
import com.fr.web.core.reserve.ProcessService;
import com.fr.web.core.reserve.ReportletDealWith;
import com.fr.web.core.reserve.WriteService;
import com.fr.web.reportlet.TemplateReportlet;
import com.fr.web.utils.WebUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The report server's one servlet: fires the start and stop listeners and dispatches requests by
 * their parameters. main runs it in embedded Jetty.
 * Setting (system property): fr.port, the port (default 8075).
 * At the start it registers the platform's user directory (the stand-in FilePlatformProvider), the
 * workflow's bridge and the write pages' stash (WriteStashDataDAO, "write_stash").
 */
public class ReportServlet extends HttpServlet {

	public void init() throws ServletException {
		try {
			// The provider's constructor can throw IOException, which stops start-up as a
			// ServletException.
			StableFactory.registerMarkedObject("PlatformProvider", new FilePlatformProvider());
		} catch (IOException e) {
			throw new ServletException(e);
		}
		StableFactory.registerMarkedClass("processBridge", ProcessBridge.class);
		StableFactory.registerMarkedObject("write_stash", WriteStashDataDAO.getInstance());
		// Comes before fireServletStart, so the start listeners run only after this call returns.
		ProcessBridge.getInstance().waitForRun();
		// Last, so the listeners find the platform provider, the bridge and the stash already
		// registered.
		ServletContext.fireServletStart();
	}

	public void destroy() {
		ServletContext.fireServletStop();
	}

	/**
	 * reportlet=PATH opens the template at PATH under the server's folder "reportlets";
	 * op=page_content&sessionID=..&pn=N answers page N of a session; op=reportlets the tree of the
	 * templates (type: "cpt", "frm" or both, default "cpt") as JSON; op=write_cell and
	 * op=write_submit the data entry of a session opened with op=write, op=write_add_row and
	 * op=write_delete_row a click on a cell's row button, op=write_stash and op=write_clear_stash
	 * its stash, op=import_excel an Excel file uploaded into it; op=process the workflow
	 * (ProcessService).
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String op = req.getParameter("op");
		try {
			// A reportlet parameter is handled first, whatever op says.
			if (req.getParameter("reportlet") != null) {
				ReportletDealWith.dealWithReportlet(req, res, new TemplateReportlet(req.getParameter("reportlet")));
			} else if ("page_content".equals(op)) {
				PageContentService.dealWithPageContent(req, res, req.getParameter("sessionID"));
			} else if ("write_cell".equals(op)) {
				WriteService.dealWithCellChange(req, res, req.getParameter("sessionID"));
			} else if ("write_submit".equals(op)) {
				WriteService.dealWithSubmit(req, res, req.getParameter("sessionID"));
			} else if ("write_add_row".equals(op)) {
				WriteService.dealWithAddRow(req, res, req.getParameter("sessionID"));
			} else if ("write_delete_row".equals(op)) {
				WriteService.dealWithDeleteRow(req, res, req.getParameter("sessionID"));
			} else if ("write_stash".equals(op)) {
				WriteService.dealWithStash(req, res, req.getParameter("sessionID"));
			} else if ("write_clear_stash".equals(op)) {
				WriteService.dealWithClearStash(req, res, req.getParameter("sessionID"));
			} else if ("process".equals(op)) {
				ProcessService.dealWithProcess(req, res);
			} else if ("import_excel".equals(op)) {
				ExcelImportService.dealWithImportExcel(req, res, req.getParameter("sessionID"));
			} else if ("reportlets".equals(op)) {
				String type = req.getParameter("type");
				// A missing type means "cpt"; any other value is passed on unchanged.
				WebUtils.printAsJSON(res, ReportWebUtils.getReportletsOfCurrentEnv("reportlets", new IdGenerator(), type == null ? "cpt" : type));
			} else {
				// A missing or unknown op is answered with 404.
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "No service for this request");
			}
		} catch (FileNotFoundException e) {
			// A template or file that is not found gives 404 with the exception's message.
			res.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		} catch (IOException | ServletException | RuntimeException e) {
			// Passed on unchanged for the container to handle; only the remaining checked
			// exceptions are wrapped.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// POST is served like GET; getParameter reads form fields from the body as well.
		doGet(req, res);
	}

	public static void main(String[] args) throws Exception {
		// An fr.port value that is not a number stops start-up with NumberFormatException.
		int port = Integer.parseInt(System.getProperty("fr.port", "8075"));
		Server server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/");
		ServletHolder holder = new ServletHolder(new ReportServlet());
		// Init order 0 makes Jetty call init at start rather than on the first request, so
		// start-up failures show at once.
		holder.setInitOrder(0);
		// Every path reaches this servlet, because dispatch goes by parameters alone.
		handler.addServlet(holder, "/*");
		server.setHandler(handler);
		// Jetty stops when the JVM shuts down, which destroys the servlet and so fires the stop
		// listeners.
		server.setStopAtShutdown(true);
		server.start();
		FRContext.getLogger().info("Report server on port " + port);
		// Blocks main until the server stops.
		server.join();
	}
}
