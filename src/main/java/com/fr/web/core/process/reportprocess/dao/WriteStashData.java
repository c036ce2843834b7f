/*
 * Holds one record of temporarily stashed report entry data (user name, report path and a text
 * payload). TABLE_MAPPER maps it to the FR_WRITE_TEMP_DATA table, and createJSONObject exports it
 * as JSON. The string constants serve both as the mapper's field names and as the JSON keys, so
 * changing one constant changes the field mapping and the JSON output together.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.CommonFieldColumnMapper;
import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.data.dao.PrimaryKeyFCMapper;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

import java.sql.Types;

/**
 * Instances are either created empty for the mapper to fill, or built from a user, a report path
 * and data; in both cases id stays -1 until setId assigns the stored key.
 */
public class WriteStashData{
	
	/**
     * process JSON的ID
     */
    public static String ID = "id";

    /**
     * username JSON字段
     */
    public static String USER_NAME = "userName";
    
    /**
     * reportPath JSON字段
     */
    public static String REPORT_PATH = "reportPath";
    
    /**
     * data JSON字段
     */
    public static String DATA = "data";

	/**
	 * ID
	 */
	private long id = -1;
    
	/**
	 * 创建人
	 */
    private String userName = " ";
     
    /**
     * 报表路径
     */
    private String reportPath = "";   
    
    /**
     * 报表数据
     */
    private String data = "";
	

    /**
     * WriteStashData
     */
    public static final ObjectTableMapper TABLE_MAPPER =
    	    new ObjectTableMapper(WriteStashData.class,
    	                          new Table("FR_WRITE_TEMP_DATA"),
    	                          new FieldColumnMapper[] { 
    										new PrimaryKeyFCMapper(ID, Types.BIGINT, new ColumnSize(8)),
    										new CommonFieldColumnMapper(USER_NAME, Types.VARCHAR, new ColumnSize(255)),
    	                                    new CommonFieldColumnMapper(REPORT_PATH, Types.VARCHAR, new ColumnSize(255), false),
										    new CommonFieldColumnMapper(DATA, Types.LONGVARCHAR, new ColumnSize(10 * 1024))
				},
						new String[][] {
						{
							REPORT_PATH
						}},
						null);
    
    /**
     * WriteStashData构造函数
     */
    public WriteStashData(){
    	
    }

    /**
     * 获取ID
     * @return ID
     */
    public long getId() {
		return id;
	}

	/**
     * WriteStashData构造函数
     */
    public WriteStashData(String username, String reportPath, String data){
        // These assignments replace the defaults, which are a single space for userName and empty
        // strings for reportPath and data.
        this.userName=username;
    	this.reportPath = reportPath;
        this.data = data;
    }

    /**
     * 设置ID
     * @param id ID
     */
    public void setId(long id) {
		this.id = id;
	}
    
    /**
     * 获取创建者
     * @return 创建者
     */
    public String getUsername() {
		return userName;
	}

	/**
     * 设置创建者
     * @param userName 创建者
     */
	public void setUsername(String userName) {
		this.userName =userName;
	}

	/**
     * 获取报表路径
     * @return 报表路径
     */
	public String getReportPath() {
		return reportPath;
	}

	/**
     * 设置报表路径
     * @param reportPath 报表路径
     */
	public void setReportPath(String reportPath) {
		this.reportPath =reportPath;
	}
	
	/**
     * 获取报表数据
     * @return 报表数据
     */
	public String getData() {
		return data;
	}

	/**
     * 设置报表数据
     * @param data 报表数据
     */
	public void setData(String data) {
		this.data =data;
	}


	/**
	 * 生成JSON数据
	 *
	 * @return JSON数据---包含: id 创建者 报表路径 报表数据
	 */
	public JSONObject createJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		// The keys are the same constants the mapper uses, so the JSON names match the mapped
		// field names. An unsaved record is exported with id -1.
		json.put(ID, id);
		json.put(USER_NAME, userName);
		json.put(REPORT_PATH, reportPath);
		json.put(DATA, data);
		return json;
	}
}
