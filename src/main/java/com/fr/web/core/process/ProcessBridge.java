/*
 * ProcessBridge is the single shared ProcessProvider that links report rendering to the
 * process-task subsystem. Task queries by id go to ProcessManager, while isValidTaskUser checks
 * the current request's user against the task loaded through ProcessTaskImplDAO. The toolbar
 * methods remove submit and stash buttons from cloned template managers and insert process
 * operation buttons chosen by a per-position flag string. For a request carrying
 * "__processtaskid__", mixProcessParameters gathers task metadata and the current node's
 * parameters into one map.
 */
package com.fr.web.core.process;

import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.form.ui.ToolBar;
import com.fr.form.ui.ToolBarButton;
import com.fr.form.ui.Widget;
import com.fr.general.ComparatorUtils;
import com.fr.json.JSONArray;
import com.fr.report.web.Location;
import com.fr.report.web.ToolBarManager;
import com.fr.report.web.button.write.ClearStashedButton;
import com.fr.report.web.button.write.StashButton;
import com.fr.report.web.button.write.Submit;
import com.fr.stable.web.Repository;
import com.fr.web.RepositoryHelper;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.process.reportprocess.ProcessConstant;
import com.fr.web.core.process.reportprocess.ProcessManager;
import com.fr.web.core.process.reportprocess.ProcessNode;
import com.fr.web.core.process.reportprocess.ProcessTaskImpl;
import com.fr.web.core.process.reportprocess.ReportControl;
import com.fr.web.core.process.reportprocess.StashData;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskImplDAO;
import com.fr.web.core.process.reportprocess.dao.StashDataDAO;
import com.fr.web.utils.WebUtils;
import com.fr.write.ProcessProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProcessBridge implements ProcessProvider {
	
	/**
	 * Created eagerly when the class loads, so getInstance returns this same object on every call.
	 */
	private static ProcessBridge instance = new ProcessBridge();
	
	public static ProcessBridge getInstance() {
		return instance;
	}

	/**
	 * 运行
	 * Run
	 */
	@Override
    public void waitForRun() {
		// Only starts ProcessManager; the task lookups below go through ProcessManager.getTask.
		ProcessManager.init();
	}

	/**
	 * 获得任务状态
	 * Gets the task state
	 */
	@Override
    public int getTaskState(long taskId) {
		return ProcessManager.getTask(taskId).getState();
	}

	/**
	 * 获得任务名称
	 * Gets the task name
	 */
	@Override
    public String getTaskName(long taskId) {
		return ProcessManager.getTask(taskId).getName();
	}	

	/**
	 * 获得任务的ID
	 * Gets the ID of the task
	 */
	@Override
    public long getFrTaskId(long taskId) {
		return ProcessManager.getTask(taskId).getFrTaskId();
	}

	/**
	 * 获得发起人
	 * Initiators
	 */
	@Override
    public Object getTaskSender(long taskId) {

		return ProcessManager.getTask(taskId).getAllSender(false);
	}

	/**
	 * 获得权限
	 * Gets the permissions
	 */
	@Override
    public String getTaskAuthority(long taskId) {
		ProcessNode node = ProcessManager.getTask(taskId).getCurrentNode();
		return node.getAuthority();
	}

	/**
	 * 获得参数
	 * Gets the parameters
	 */
	@Override
    public Parameter[] getTaskParameters(long taskId, Repository repository) {
		// The parameter set is chosen in this order: a non-negative report offset on the task
		// wins; otherwise the node's report-control JSON array decides.
		ProcessTaskImpl task = ProcessManager.getTask(taskId);		
		ProcessNode node = task.getCurrentNode();
		int offset = task.getReportOffset();
		if(offset >= 0){
			return node.getParameters(offset);
		}
		Parameter[] ret = new Parameter[0];
		try {
			JSONArray controls = new JSONArray(node.getReportControl());
			int count = controls.length();
			// With no controls the empty array is returned, and with exactly one control its
			// parameters are used without checking the session or user.
			if(count == 0){
				return ret;
			} else if(count == 1){
				return node.getParameters(0);
			}
			ReportSessionIDInfor sessionIDInfor = (ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repository);
			long userId = ProcessUtils.getCurrentUserId(repository.getHttpServletRequest());
			String reportPath = sessionIDInfor.getBookPath();
			// With several controls, the first whose report path equals the session's book path
			// and is undertaken by the current user is used. For example, with three controls
			// where only the second matches, the result is getParameters(1).
			for(int i = 0; i < count; i++){
				ReportControl control = new ReportControl(controls.getString(i));
				if(ComparatorUtils.equals(control.getReportPath(), reportPath) && control.isUnderTakeBy(userId)){
					return node.getParameters(i);
				}	
			}			
			return ret;			
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 创建默认的流程操作按钮
	 * 
	 * @param flag 按位标记，某一位为1时显示该位置对应的操作按钮
	 * @return ToolBarManager 流程操作按钮对应的toolBarManager
	 * Creates a default flow operation button
	 * 
	 * @param flag per-position flags, a 1 shows the operation button at that position
	 * @return ToolBarManager The toolBarManager corresponding to the flow operation button
	 */
	public ToolBarManager createDefaultReportProcessToolbar(String flag, long taskId){
		// Builds a standalone bottom-embedded toolbar that holds only the flagged process buttons.
		ToolBarManager processToolBarManager = new ToolBarManager();
		processToolBarManager.setToolBarLocation(Location.createBottomEmbedLocation());
		ToolBar processToolBar = new ToolBar();
		this.addProcessBtn(processToolBar, flag, taskId);
		processToolBarManager.setToolBar(processToolBar);
		return processToolBarManager;
	}
	
	/**
	 * 依据流程节点的权限修改报表的按钮，进行保存、暂存等按钮的操作
	 * 
	 * @param templateToolBarManagers 原来的按钮
	 * @param sessionToolBarManagers 修改后的按钮
	 * @return 是否包含流程操作按钮
	 * According to process node permission button, Save, temporary storage and other buttons
	 * 
	 * @param templateToolBarManagers The button before modification
	 * @param sessionToolBarManagers	The button after modification
	 * @return boolean Whether the process operation button is included
	 */
	public boolean modifyToolbar(ToolBarManager[] templateToolBarManagers, List<ToolBarManager> sessionToolBarManagers, String flag, long taskId){
		// The session list is left untouched when there are no templates or no flag.
		if(templateToolBarManagers == null || flag == null){
			return false;
		}
		boolean isIncludeDefaultProcessBtn = false;
		try{
			for(int i = 0; i < templateToolBarManagers.length; i++){
				// Each template is cloned, so the stripped and extended toolbar replaces slot i of
				// the session list. That list must already hold at least as many entries as the
				// template array, or set throws and the loop stops.
				ToolBarManager toolBarManager = (ToolBarManager)templateToolBarManagers[i].clone();
				ToolBar toolBar = toolBarManager.getToolBar();
				for(int m = 0; m < toolBar.getWidgetSize(); m++){
					Widget widget = toolBar.getWidget(m);
					if(widget instanceof Submit || 
							widget instanceof StashButton || 
							widget instanceof ClearStashedButton){
						toolBar.removeWidget(m);
						// The removal shifts later widgets down one slot, so the index steps back
						// to check the widget that moved into position m.
						--m;
					}
				}
				sessionToolBarManagers.set(i, toolBarManager);
				// Only the first bottom-positioned manager receives the process buttons.
				if(templateToolBarManagers[i].isBottomPos() && !isIncludeDefaultProcessBtn){
					this.addProcessBtn(toolBarManager.getToolBar(), flag, taskId);
					isIncludeDefaultProcessBtn = true;
				}
			}
		}catch(Exception e){
			// A failure is only logged; managers already replaced stay in the list, and the return
			// value shows whether buttons were added before the failure.
			FRContext.getLogger().error(e.getMessage());
		}
		return isIncludeDefaultProcessBtn;
	}
	
	/**
	 * 将报表上的流程操作按钮显示出来
	 * 
	 * @param toolBar 工具栏
	 * @param flag 按位标记，某一位为1时显示该位置对应的操作按钮
	 * Displays the flow operation button on the report
	 * 
	 * @param toolBar the toolbar
	 * @param flag per-position flags, a 1 shows the operation button at that position
	 */
    private void addProcessBtn(ToolBar toolBar, String flag, long taskId) {
		ToolBarButton[] operations = ProcessConstant.getOperations(taskId);
		// The flag is read from its last character down to its first, and each character index
		// selects the operation with the same index.
		int begin = flag.length() - 1;
		int end = operations.length;
		for (int i = begin; i >= 0; i--) {
			// Each flag character must be a digit, or Integer.parseInt throws
			// NumberFormatException. Inside modifyToolbar that is caught and logged, but it
			// propagates out of createDefaultReportProcessToolbar.
			int v = Integer.parseInt(flag.substring(i, i + 1));
			// Positions beyond the operations array are ignored. For example, with flag "101" and
			// two operations: i=2 is skipped as out of range, i=1 has digit 0, and only
			// operations[0] is added.
			if (v == 1 && i < end && operations[i] != null) {
				toolBar.addWidgetAhead(operations[i]);
			}
		}

	}
    
    @Override
    public boolean isValidTaskUser(HttpServletRequest req, long taskId) {
    	long userId = ProcessUtils.getCurrentUserId(req);
    	// invalidUser rejects negative ids except -999, which isRoot treats as the administrator.
    	if(ProcessUtils.invalidUser(userId)){
    		return false;
    	}
    	try {
			// The task is read through the DAO here rather than from ProcessManager. A missing
			// task or any lookup error counts as not valid.
			ProcessTaskImpl task = ProcessTaskImplDAO.getInstance().findByID(taskId);
			if(task == null){
				return false;
			}
			return task.isUnderTakeBy(userId);
		} catch (Exception e) {
			return false;
		}
    }
    
    @Override
    public String getStashData(Repository repository, long taskId){
    	long userId = ProcessUtils.getCurrentUserId(repository.getHttpServletRequest());
    	if(ProcessUtils.invalidUser(userId)){
    		return null;
    	}
    	Map<String, Object> values = new HashMap<String, Object>();
    	values.put(StashData.USER_ID, userId);
    	values.put(StashData.TASK_ID, taskId);
    	try {
			// Stash entries are matched on both user id and task id, and only a single match
			// yields data; other outcomes return null.
			List list = StashDataDAO.getInstance().listByFieldValues(values);
			if(list.isEmpty()){
				return null;
			}
			if(list.size() == 1){
				return ((StashData) list.get(0)).getData();
			}
			ReportSessionIDInfor sessionIDInfor = (ReportSessionIDInfor) RepositoryHelper.getSessionIDInfor(repository);
			sessionIDInfor.getBookPath();
		} catch (Exception e) {
		}
    	return null;
    }
    
    @Override
	public Map<String, Object> mixProcessParameters(
			HttpServletRequest request, Repository repository) {
		return addReportProcessParas(request, repository);
	}
    
    private boolean isReportProcess(HttpServletRequest req){
    	String taskIdStr = WebUtils.getHTTPRequestParameter(req, "__processtaskid__");
    	// A missing task-id parameter means the request is not a process request. A non-numeric
    	// value makes the parse throw, which is caught and also gives false.
    	if(taskIdStr == null){
    		return false;
    	}
    	try{
    		return isValidTaskUser(req, Long.parseLong(taskIdStr));
    	}catch(Exception e){
    		return false;
    	}    	
    }
    
	/**
	 * 添加流程的参数到参数集中
	 * Adds process parameters to the parameter set
	 */
	private Map<String, Object> addReportProcessParas(HttpServletRequest request, Repository repository) {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		if(!isReportProcess(request)){
			return parameterMap;
		}
		// The value was already parsed successfully inside isReportProcess, so parsing it again
		// here cannot fail.
		long taskId = Long.parseLong(WebUtils.getHTTPRequestParameter(request, "__processtaskid__"));
		// 仅解析，非数字时抛出异常
		// Parsed only; throws when not a number
		Long.parseLong(WebUtils.getHTTPRequestParameter(request, "__allprocesstaskid__"));
		
		// These four fixed keys go in first.
		parameterMap.put("fr_task_id", getFrTaskId(taskId));
		parameterMap.put("fr_task_name", getTaskName(taskId));
		parameterMap.put("fr_task_state", getTaskState(taskId));
		parameterMap.put("fr_task_sender", getTaskSender(taskId));
		Parameter[] par = getTaskParameters(taskId, repository);
		for(int k = 0; k < par.length; k++){
			// Node parameters are added after the fixed keys, so a parameter with the same name as
			// one of them, or a later duplicate name, replaces the earlier value.
			parameterMap.put(par[k].getName(), par[k].getValue());
		}
		return parameterMap;
	}
}
