/*
 * Represents a stored process definition that TABLE_MAPPER maps to the FR_REPORT_PROCESS table,
 * with its nodes kept as one "##"-separated string of node ids in nodesId. getNodesArr splits that
 * string. getNode, getAllRelatedUsers, initNodes and clear each turn every piece into a numeric id
 * with ProcessUtils.getIdFromStr, then look it up or delete it through ProcessNodeDAO. The nodes
 * list starts null and is filled only by initNodes, which createDetailedJSONObject triggers; until
 * then getNode queries the DAO on each call. createJSONObject and parseJSON carry the fields to
 * and from JSON, though parseJSON reads only name, describe and nodesId.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.general.DateUtils;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ArrayUtils;
import com.fr.web.core.process.ProcessUtils;
import com.fr.web.core.process.reportprocess.dao.ProcessNodeDAO;
import com.fr.web.core.process.reportprocess.dao.ProcessTaskDAO;
import com.fr.web.core.process.reportprocess.dao.ReportProcessDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程
 * 
 *
 */
public class ReportProcess implements ProcessElement{
	
	/**
	 * 节点ID JSON字段
	 */
	public static final String NODES_ID = "nodesId";
	/**
	 * ID 
	 */
	private long id = -1;
	/** 
	 * 名称 
	 */
    private String name;
    /**
     * 创建者ID 
     */
    private long creatorId;   
    /**
     * 创建时间
     */
    private Date createTime;  
    /**
     * 流程描述
     */
    private String describe; 
    /**
     * 流程节点
     */
	 private List nodes = null;
    /**
     * 节点ID数组
     */
    private String nodesId;
    /**
     * 流程模板定义类
     */
    public static final ObjectTableMapper TABLE_MAPPER =
    	    new ObjectTableMapper(ReportProcess.class,
    	                          new Table("FR_REPORT_PROCESS"),
    	                          new FieldColumnMapper[] { 
    										new PrimaryKeyFCMapper("id", Types.BIGINT, new ColumnSize(8)),
    										new CommonFieldColumnMapper("name", Types.VARCHAR, new ColumnSize(1024), false),
    	                                    new CommonFieldColumnMapper("creatorId", Types.BIGINT, new ColumnSize(8), false),
										    new CommonFieldColumnMapper("nodesId", Types.VARCHAR, new ColumnSize(255), false),
    	                                    new CommonFieldColumnMapper("createTime", Types.TIMESTAMP, new ColumnSize(10), false),
    	                                    new CommonFieldColumnMapper("describe", Types.VARCHAR, new ColumnSize(1024), true)
				},
						(String[][]) null);
    
    /**
     * 流程模板构造函数
     */
    public ReportProcess(){
    	
    }

    /**
     * 构造函数
     * @param name		名称
     * @param creatorId	创建者
     * @param nodesId	详细节点
     * @param describe	描述
     */
    public ReportProcess(String name, long creatorId, String nodesId, String describe){
    	this.name = name;
    	this.creatorId = creatorId;
    	this.nodesId = nodesId;
    	this.describe = describe;
    	// Only this constructor stamps the creation time. The no-arg and JSON constructors leave
    	// createTime null, so createJSONObject omits that key until setCreateTime is called.
    	this.createTime = new Date();
    }
    
    /**
     * 构造函数
     * @param json	JSON数据列表
     */
    public ReportProcess(JSONObject json){
    	// id stays -1, creatorId stays 0 and createTime stays null here, because parseJSON reads
    	// only name, describe and nodesId.
    	parseJSON(json);
    }

    /**
     * 获取ID
     * @return id
     */
	public long getId() {
		return id;
	}

	/**
     * 设置ID
     */
	public void setId(long id) {
		this.id = id;
	}
	
    /**
     * 获取流程的创建者ID
     * @return 创建者ID
     */
    public long getCreatorId() {
		return creatorId;
	}

	/**
     * 设置创建者ID
     * @param creatorId 创建者ID
     */
	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	/**
     * 获取流程的名字
     * @return 流程的名字
     */
	public String getName() {
		return name;
	}

	/**
     * 设置流程的名字
     * @param name 流程的名字
     */
	public void setName(String name) {
		this.name = name;
	}

	/**
     * 获取流程的创建时间
     * @return 创建时间
     */
	public Date getCreateTime() {
		return createTime;
	}

	/**
     * 设置流程的创建时间
     * @param createTime 创建时间
     */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
     * 获取流程的描述
     * @return 流程的描述
     */
	public String getDescribe() {
		return describe;
	}

	/**
     * 设置流程的描述
     * @param describe 流程的描述
     */
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	
	/**
     * 获取流程节点站位ID
     * @return 节点ID
     */
	public String getNodesId() {
		return nodesId;
	}

	/**
     * 设置流程节点占位ID
     * @param nodesId 节点ID
     */
	public void setNodesId(String nodesId) {
		this.nodesId = nodesId;
	}
	
	/**
	 * 获取流程节点占位ID数组
	 * @return 节点ID数组
	 */
	public String[] getNodesArr(){
		// A null nodesId gives an empty array, so the node count is 0 and the loops in the other
		// methods do nothing. An empty string still splits into one empty element, and "a##b##c"
		// splits into three pieces.
		if (nodesId == null) {
			return new String[0];
		}
		
		return nodesId.split("##");
	}
	
	/**
	 * 获取流程节点个数
	 * @return 节点个数
	 */
	public int getNodeCount(){
		// nodesId is split again on every call, so the count follows the current string even after
		// nodes has been loaded.
		return getNodesArr().length;
	}
	
	/**
	 * 按序号获取流程节点
	 * @return 流程节点，不存在时为null
	 */
	public ProcessNode getNode(int index){
		if (index < 0) {
			return null;
		}
		// Before initNodes has run, each call splits nodesId again and fetches only the requested
		// node from the DAO. A lookup exception returns null, just like an out-of-range index.
		if (nodes == null) {
			String[] nds = getNodesArr();
			if (index >= nds.length) {
				return null;
			}
			String ndId = nds[index];
			long id = ProcessUtils.getIdFromStr(ndId);
			try {
				return ProcessNodeDAO.getInstance().findByID(id);
			} catch (Exception e) {
				return null;
			}
		}else {
			// Once initNodes has filled the list, the cached entries are returned, so a later
			// setNodesId does not change what this branch sees.
			if (index < nodes.size()) {
				return (ProcessNode)nodes.get(index);
			}else {
				return null;
			}
		}
	}

	/**
	 * 生成JSON数据
	 *
	 * @return JSON数据---包含: ID   名称   创建者名字   部门   创建者ID   创建时间   描述
	 */
	public JSONObject createJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		// The creator name and department are looked up from creatorId through ProcessUtils each
		// time this is built; neither is stored on the object.
		json.put("creatorName", ProcessUtils.getUserName(creatorId));
		json.put("department", ProcessUtils.getUserDepartmentName(creatorId));
		json.put("creatorId", creatorId);
		if (createTime != null) {
			// createTime is written as text such as "2000-01-31 08:05:00" only when it is set;
			// otherwise the key is absent.
			json.put("createTime", DateUtils.getDate2Str("yyyy-MM-dd HH:mm:ss", createTime));
		}
		json.put("describe", describe);
		return json;
	}
	
	/**
	 * 生成JSON数据
	 *
	 * @return JSON数据---包含: 名称   创建者名字   创建者ID   创建时间   描述 节点
	 */
	public JSONObject createDetailedJSONObject() throws Exception {
		JSONObject json = this.createJSONObject();
		
		JSONArray ndJSON = new JSONArray();
		// An empty list also triggers a reload. If initNodes hits an exception, the list holds
		// only the nodes read before the failure, and only those are serialized.
		if (nodes == null || nodes.isEmpty()) {
			initNodes();
		}
		
		for (int i = 0; i < nodes.size(); i++) {
			ndJSON.put(((ProcessNode)nodes.get(i)).createJSONObject());
		}
		json.put("nodes", ndJSON);
		
		return json;
	}

	/**
	 * 从json数据中还原
	 */
	public void parseJSON(JSONObject jo) {
		// Each key is applied only when present, so a partial JSON object updates just those
		// fields and leaves the rest unchanged.
		if (jo.has("name")) {
			this.name = jo.optString("name");
		}
		if (jo.has("describe")) {
			this.describe = jo.optString("describe");
		}
		if (jo.has(NODES_ID)) {
			this.nodesId = jo.optString(NODES_ID);
		}
		

	}
	
	/**
	 * 获取所有节点关联的人员
	 * @return 人员ID数组
	 */
	public long[] getAllRelatedUsers(){
		String[] ndArr = getNodesArr();
		long id = -1;
		long[] userIds = new long[0];
		try {
			// Each node's related user ids are merged into userIds through ArrayUtils.addAll in
			// node order. An exception at any node is logged, and the ids gathered before it are
			// returned.
			for (int i = 0; i < ndArr.length; i++) {
				id = ProcessUtils.getIdFromStr(ndArr[i]);
				userIds = ArrayUtils.addAll(userIds, ProcessNodeDAO.getInstance().findByID(id).getAllRelatedUsers());
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage());
		}
		
		return userIds;
	}
	
	/**
	 * 从节点ID数组获取详细节点列表
	 */
	private void initNodes(){
		// nodes is set to a fresh list before loading, so after a failure it is a shorter list
		// rather than null, and createDetailedJSONObject can still iterate it.
		nodes = new ArrayList<Object>();
		long id;
		try {
			String[] ndIdArr = getNodesArr();
			for (int i = 0; i < ndIdArr.length; i++) {
				id = ProcessUtils.getIdFromStr(ndIdArr[i]);
				nodes.add(ProcessNodeDAO.getInstance().findByID(id));
			}
		}catch (Exception e) {
			FRContext.getLogger().error(e.getMessage());
		}
	}

	/**
	 * 清除对应的流程，流程节点
	 */
	public void clear() {
		//删除流程本身
		try {
			// The process row is deleted by the field id. Each step below has its own try, so a
			// failure here still lets node and task cleanup run.
			ReportProcessDAO.getInstance().deleteByID(id);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage());
		}
		//删除流程对应节点
		String[] ndIdArr = getNodesArr();
		// This local id shadows the field, which is why the task lookup below uses this.id
		// explicitly to refer to the process id.
		long id;
		for (int i = 0; i < ndIdArr.length; i++) {
			id = ProcessUtils.getIdFromStr(ndIdArr[i]);
			try {
				// Each node is deleted in its own try, so one failing node does not stop the
				// deletion of the rest.
				ProcessNodeDAO.getInstance().deleteByID(id);
			} catch (Exception e) {
				FRContext.getLogger().error(e.getMessage());
			}
		}
		
		//删除流程对应流程任务
		Map<String, Object> whereMap = new HashMap<String, Object>();
		whereMap.put("processId", this.id);
		try {
			// Every task whose processId equals this process id is cleared through its own clear
			// method. An exception from the lookup or from any task stops the remaining tasks and
			// is only logged.
			List<ProcessTask> pts = ProcessTaskDAO.getInstance().listByFieldValue("processId", this.id);
			for(ProcessTask pt : pts){
				pt.clear();
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return null;
	}

	
}
