package com.fr.web.core.process.reportprocess;

import com.fr.TestSupport;
import com.fr.base.Parameter;
import com.fr.form.ui.ToolBar;
import com.fr.form.ui.ToolBarButton;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.web.Location;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.button.write.Submit;
import com.fr.web.core.process.ProcessBridge;
import com.fr.web.core.process.reportprocess.dao.ProcessDAOManager;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportProcessTest {

	@BeforeClass
	public static void platform() throws Exception {
		TestSupport.platformDB("jdbc:h2:mem:process;DB_CLOSE_DELAY=-1");
		TestSupport.registerUsers();
	}

	private static long saveNode(String name, String operator) throws Exception {
		ProcessNode node = new ProcessNode(new JSONObject("{name:'" + name + "', authority:'11111111111', needAllComplete:true,"
				+ " reportControl:\"[{reportPath:'a.cpt', operator:'1##1##" + operator + "', parameters:[{name:'area', value:'north'}]}]\"}"));
		return ProcessNodeDAO.getInstance().save(node);
	}

	private static ProcessTaskImpl onlyInstance(long processId) throws Exception {
		List<ProcessTaskImpl> impls = ProcessTaskImplDAO.getInstance().listByFieldValue("processId", processId);
		assertEquals(1, impls.size());
		return ProcessManager.getTask(impls.get(0).getId());
	}

	/** A task of a new process of the nodes, issued at once; wang is reminded when it reaches him. */
	private static long issue(String nodes) throws Exception {
		long processId = ReportProcessDAO.getInstance().save(new ReportProcess("Budget", 1, nodes, "yearly"));
		ProcessTask task = new ProcessTask("Q1", 1, "li01", processId, -1, null, 3, "d",
				"{useToast:true, toast_to:'[\"wang\"]', toast_context:'Please check'}");
		task.setId(ProcessTaskDAO.getInstance().save(task));
		ProcessManager.issue("{startTime:'', onlyOnce:true}", task);
		return processId;
	}

	/** Issued to li01, passed to wang (who is reminded), sent back with his note to li01, and closed. */
	@Test
	public void passBackAndClose() throws Exception {
		long processId = issue(saveNode("fill", "li01") + "##" + saveNode("check", "wang"));
		ProcessTaskImpl impl = onlyInstance(processId);
		assertEquals(0, impl.getCurrentNodeIdx());
		assertEquals(0, RemindToastDAO.getInstance().findAll().size());
		impl.taskPass(1, "a.cpt", 0);

		impl = onlyInstance(processId);
		assertEquals(1, impl.getCurrentNodeIdx());
		assertEquals(1, RemindToastDAO.getInstance().findAll().size());
		JSONArray todo = ProcessManager.getAllTaskImpl(2, 2, null, "sendTime", true);
		assertEquals("Q1", todo.getJSONObject(0).getString("name"));
		assertTrue(todo.getJSONObject(0).getBoolean("isTodo"));
		assertEquals(0, ProcessManager.getAllTaskImpl(2, 1, null, "sendTime", true).length());
		assertFalse(ProcessManager.getAllTaskImpl(1, 1, null, "sendTime", true).getJSONObject(0).getBoolean("isTodo"));

		assertTrue(impl.addNote(1, "wang", "figures missing"));
		impl.taskBack(2, "a.cpt", "{'a.cpt':[{value:'li01'}]}");
		impl = onlyInstance(processId);
		assertEquals(0, impl.getCurrentNodeIdx());
		assertEquals(3, impl.getState());
		assertEquals("figures missing", new JSONArray(impl.getNote()).getJSONObject(0).getString("message"));
		// the reminder of the instance sent back goes with it
		assertEquals(0, RemindToastDAO.getInstance().findAll().size());

		impl.taskClose(1);
		assertEquals(4, onlyInstance(processId).getState());
		assertEquals("00000000000", onlyInstance(processId).createJSONObject(1).getString("authority"));

		ProcessManager.log(1, impl, "closed");
		List logs = ProcessDAOManager.createProcessLogSession().findAll(ProcessLog.class);
		JSONObject log = ((ProcessLog) logs.get(logs.size() - 1)).createJSONObject();
		assertEquals("Li(li01) Budget Q1 closed", log.getString("operatorName") + " " + log.getString("processName")
				+ " " + log.getString("taskName") + " " + log.getString("message"));
	}

	/** The data-entry page of a task: the node's report parameters, and its buttons in place of Submit. */
	@Test
	public void bridgeForTheEntryPage() throws Exception {
		long taskId = onlyInstance(issue(String.valueOf(saveNode("fill", "li01")))).getId();
		ProcessBridge bridge = ProcessBridge.getInstance();
		Parameter[] parameters = bridge.getTaskParameters(taskId, null);
		assertEquals("area=north", parameters[0].getName() + "=" + parameters[0].getValue());

		ToolBarManager template = new ToolBarManager();
		template.setToolBarLocation(Location.createBottomEmbedLocation());
		ToolBar bar = new ToolBar();
		bar.addWidget(new Submit());
		template.setToolBar(bar);
		List<ToolBarManager> session = new ArrayList<ToolBarManager>(Arrays.asList(template));
		assertTrue(bridge.modifyToolbar(new ToolBarManager[]{template}, session, "0101", taskId));
		ToolBar shown = session.get(0).getToolBar();
		assertEquals(2, shown.getWidgetSize());
		assertEquals("process_pass", ((ToolBarButton) shown.getWidget(0)).getType());
		assertEquals(1, template.getToolBar().getWidgetSize());
	}
}
