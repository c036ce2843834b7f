/*
 * Drives the report-process manager directly, without HTTP, over an in-memory H2 platform database
 * with registered users. Nodes are saved first, and their ids are joined with "##" into a process.
 * A task of that process is saved and issued. The tests then act on the single instance found for
 * the process through ProcessManager. They check reminders, the authority returned after closing,
 * the task id an instance carries, and what ProcessBridge gives the entry page.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.TestSupport;
import com.fr.base.Parameter;
import com.fr.form.ui.ToolBar;
import com.fr.form.ui.ToolBarButton;
import com.fr.json.JSONObject;
import com.fr.report.web.Location;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.button.write.Submit;
import com.fr.web.core.process.ProcessBridge;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.RemindToastDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportProcessTest {

	@BeforeClass
	public static void platform() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps this named in-memory database alive between connections, so rows
		// written in one test are still there in the next.
		TestSupport.platformDB("jdbc:h2:mem:process;DB_CLOSE_DELAY=-1");
		TestSupport.registerUsers();
	}

	/**
	 * Each node names one operator for a.cpt after the "1##1##" prefix, with the report parameter
	 * area=north and needAllComplete true; the returned id is what the "##"-joined node lists are
	 * built from.
	 */
	private static long saveNode(String name, String operator) throws Exception {
		ProcessNode node = new ProcessNode(new JSONObject("{name:'" + name + "', authority:'11111111111', needAllComplete:true,"
				+ " reportControl:\"[{reportPath:'a.cpt', operator:'1##1##" + operator + "', parameters:[{name:'area', value:'north'}]}]\"}"));
		return ProcessNodeDAO.getInstance().save(node);
	}

	/**
	 * Fails unless exactly one instance belongs to the process, then re-reads it through
	 * ProcessManager by its id on every call.
	 */
	private static ProcessTaskImpl onlyInstance(long processId) throws Exception {
		List<ProcessTaskImpl> impls = ProcessTaskImplDAO.getInstance().listByFieldValue("processId", processId);
		assertEquals(1, impls.size());
		return ProcessManager.getTask(impls.get(0).getId());
	}

	/** A task of a new process of the nodes, issued at once; wang is reminded when it reaches him. */
	private static long issue(String nodes) throws Exception {
		// Returns the process id rather than the task id, because callers look instances up by
		// process in onlyInstance.
		long processId = ReportProcessDAO.getInstance().save(new ReportProcess("Budget", 1, nodes, "yearly"));
		ProcessTask task = new ProcessTask("Q1", 1, "li01", processId, -1, null, 3, "d",
				"{useToast:true, toast_to:'[\"wang\"]', toast_context:'Please check'}");
		task.setId(ProcessTaskDAO.getInstance().save(task));
		ProcessManager.issue("{startTime:'', onlyOnce:true}", task);
		return processId;
	}

	/** Passed to wang, who is reminded, and sent back: the reminder goes with the instance; a closed task gives no authority. */
	@Test
	public void reminderGoesWithTheInstanceSentBackAndAClosedTaskGivesNoAuthority() throws Exception {
		// After li01 passes node 1 the task reaches wang and one reminder exists; sending it back
		// from node 2 to li01 removes it. The counts cover all reminders in the database, not only
		// this task's.
		long processId = issue(saveNode("fill", "li01") + "##" + saveNode("check", "wang"));
		onlyInstance(processId).taskPass(1, "a.cpt", 0);
		assertEquals(1, RemindToastDAO.getInstance().findAll().size());
		onlyInstance(processId).taskBack(2, "a.cpt", "{'a.cpt':[{value:'li01'}]}");
		assertEquals(0, RemindToastDAO.getInstance().findAll().size());

		// Once closed, the instance's authority for node 1 is all eleven flags off, against the
		// eleven ones the node was saved with.
		onlyInstance(processId).taskClose(1);
		assertEquals("00000000000", onlyInstance(processId).createJSONObject(1).getString("authority"));
	}

	/** A later node of one operator, after a first node that does not need all to complete: its instance keeps the task's id. */
	@Test
	public void laterNodeOfOneOperatorIsNotTaggedAsTheFirstNodes() throws Exception {
		// needAllComplete false on the first node is the case under test; the second node still
		// comes from saveNode.
		long first = ProcessNodeDAO.getInstance().save(new ProcessNode(new JSONObject("{name:'fill', authority:'11111111111', needAllComplete:false,"
				+ " reportControl:\"[{reportPath:'a.cpt', operator:'1##1##li01', parameters:[]}]\"}")));
		long processId = ReportProcessDAO.getInstance().save(new ReportProcess("Budget", 1, first + "##" + saveNode("check", "wang"), "yearly"));
		ProcessTask task = new ProcessTask("Q2", 1, "li01", processId, -1, null, 3, "d", null);
		task.setId(ProcessTaskDAO.getInstance().save(task));
		assertEquals(task.getId(), task.getAllProcessTaskImpl(1).get(0).getTaskId());
	}

	/** The data-entry page of a task: the node's report parameters, and its buttons in place of Submit. */
	@Test
	public void bridgeForTheEntryPage() throws Exception {
		long taskId = onlyInstance(issue(String.valueOf(saveNode("fill", "li01")))).getId();
		ProcessBridge bridge = ProcessBridge.getInstance();
		// The parameters come from the node's reportControl, area=north as set in saveNode.
		Parameter[] parameters = bridge.getTaskParameters(taskId, null);
		assertEquals("area=north", parameters[0].getName() + "=" + parameters[0].getValue());

		ToolBarManager template = new ToolBarManager();
		template.setToolBarLocation(Location.createBottomEmbedLocation());
		ToolBar bar = new ToolBar();
		bar.addWidget(new Submit());
		template.setToolBar(bar);
		// The session list is a separate list holding the template manager. The assertions show
		// that modifyToolbar puts a replacement bar into the session entry while the template's
		// own bar keeps its single Submit.
		List<ToolBarManager> session = new ArrayList<ToolBarManager>(Arrays.asList(template));
		assertTrue(bridge.modifyToolbar(new ToolBarManager[]{template}, session, "0101", taskId));
		ToolBar shown = session.get(0).getToolBar();
		assertEquals(2, shown.getWidgetSize());
		assertEquals("process_pass", ((ToolBarButton) shown.getWidget(0)).getType());
		assertEquals(1, template.getToolBar().getWidgetSize());
	}
}
