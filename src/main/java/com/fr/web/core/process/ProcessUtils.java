package com.fr.web.core.process;

import com.fr.base.platform.PlatformProvider;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.fun.ResolveUsernameProcessor;
import com.fr.stable.ArrayUtils;
import com.fr.stable.bridge.StableFactory;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 与平台交换数据的类
 * Data exchange classes with the platform
 */
public class ProcessUtils {

	private static PlatformProvider platformProvider = null;
	public final static String FLAG = "123456789"; 

	public static PlatformProvider getPlatformProvider(){
		// The provider is resolved lazily on first use and cached; there is no synchronisation, so
		// concurrent first calls may each look it up.
		if(ProcessUtils.platformProvider == null){
			ProcessUtils.platformProvider = (PlatformProvider) StableFactory.getMarkedObject("PlatformProvider", PlatformProvider.class);
		}
		return ProcessUtils.platformProvider;
	}

	/**
	 * 获取当前登录用户信息
	 * Gets the current logged on user information
	 */
	public static long getCurrentUserId(HttpServletRequest request) {
		return getPlatformProvider().getCurrentUserID(request);
	}

	/**
	 * 获取当前登录用户名
	 * Gets the currently logged on username
	 */
	public static String getCurrentUserName(HttpServletRequest request) {
		return getPlatformProvider().getCurrentUserName(request);
	}

	/**
	 * 根据用户id，获取邮箱
	 * Obtain the mailbox according to the user ID
	 */
	public static String getUserEmail(long userId){
		JSONObject userInfo = getPlatformProvider().getUserInfoById(userId);
		if(userInfo.has("email")) {
			return userInfo.optString("email");
		}
		return "";
	}

	/**
	 * 获取用户姓名(包括“真实姓名（用户名）”)
	 * Get the user name(including "real name (user name)")
	 */
	public static String getUserName(long userId) {
		return getUserName(userId, true);
	}

	/**
	 * 获取用户姓名，是否需要连接在姓名后面
	 * Get the user name, do you need to connect it to the name
	 */
	public static String getUserName(long userId, boolean ext) {
		if(isRoot(userId)){
			return "admin";
		}
		JSONObject userInfo = getPlatformProvider().getUserInfoById(userId);
		// With ext set the result is "realname(username)", for example "Li(li01)"; the root ID
		// always yields "admin" without a platform lookup.
		return ext ? (userInfo.optString("realname")+"(" + userInfo.optString("username") + ")")
				: userInfo.optString("username");
	}

	/**
	 * 根据id获取用户名
	 * Get the user name according to the ID
	 */
	public static String getUserNameById(String userId){
		try {
			// A string that is already a known username is returned unchanged; otherwise it is
			// read as a numeric ID, and any failure returns the input.
			if(getPlatformProvider().getUserIdByName(userId) != -1){
				return userId;
			}
			return getUserNameById(Long.valueOf(userId));
		} catch (Exception e) {
			return userId;
		}
	}

	/**
	 * 根据id获取用户名
	 * Get the user name according to the ID
	 */
	public static String getUserNameById(long userId){
		if(isRoot(userId)){
			return "admin";
		}
		JSONObject userInfo = getPlatformProvider().getUserInfoById(userId);
		return userInfo.optString("username");
	}

	/**
	 * 获取部门名称和职位名
	 * Gets the department name and role name
	 */
	public static String getCompanyRoleName(long companyRoleId) {
		JSONObject companyInfo = getPlatformProvider().getCompanyRoleInfoById(companyRoleId);
		return companyInfo.optString("departmentname") + companyInfo.optString("postname");
	}

	public static String getCustomRoleName(long customRoleId){
		JSONObject customRoleInfo = getPlatformProvider().getCustomRoleInfoById(customRoleId);
		return customRoleInfo.optString("text");
	}

	/**
	 * 根据用户id获取部门信息
	 * Obtaining department information according to the user ID
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getUserDepartmentInfo(long userId){
		if(isRoot(userId)){
			return new JSONArray();
		}
		long[] departmentIds = getPlatformProvider().getCompanyRolesByUserId(userId);
		JSONArray allArray = new JSONArray();
		for(int i=0; i<departmentIds.length; i++) {
			allArray.put(getPlatformProvider().getCompanyRoleInfoById(departmentIds[i]));
		}
		return allArray;
	}

	/**
	 * 根据用户id获取部门名称
	 * Obtains the department name according to the user id
	 */
	@SuppressWarnings("unchecked")
	public static String getUserDepartmentName(long userId){
		if(isRoot(userId)){
			return "admin";
		}
		long[] tmpdepartId = getPlatformProvider().getCompanyRolesByUserId(userId);
		String alldepartName = "";
		for(int i=0; i<tmpdepartId.length; i++) {
			JSONObject department = getPlatformProvider().getCompanyRoleInfoById(tmpdepartId[i]);
			String tmpDepartName = department.optString("departmentname");
			alldepartName += tmpDepartName;
			// Names are joined with commas and no trailing separator, for example "A,B"; no roles
			// gives an empty string.
			if(i < tmpdepartId.length - 1) {
				alldepartName += ",";
			} 
		}
		return alldepartName;
	}

	/**
	 * 获取部门id数组 
	 * Get the department id array
	 */
	@SuppressWarnings("unchecked")
	public static long[] getUserDepartmentIds(long userId){
		if(isRoot(userId)){
			return new long[0];
		}
		long[] tmpdepartId = getPlatformProvider().getCompanyRolesByUserId(userId);
		long[] allDepartId = new long[0];
		for(int i=0; i<tmpdepartId.length; i++) {
			JSONObject department = getPlatformProvider().getCompanyRoleInfoById(tmpdepartId[i]);
			// A department ID that neither parses nor matches a username becomes -1 and is still
			// added.
			long tempDepartId = getIdFromStr(department.optString("departmentid"));
			allDepartId = (long[])ArrayUtils.add(allDepartId, tempDepartId);
		}
		return allDepartId;
	}
	
	/**
	 * 除重
	 * To deduplicate
	 */
	public static String[] unique(String[] array){
		// Keeps the first occurrence and the original order; contains on a linked list makes this
		// quadratic in the array length.
		List<String> result = new LinkedList<String>();
		for(int i=0; i<array.length; i++){
			if(!result.contains(array[i])){
				result.add(array[i]);
			}
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * 除重
	 * To deduplicate
	 */
	public static long[] unique(long[] array){
		List<Long> result = new LinkedList<Long>();
		for(int i=0; i<array.length; i++){
			if(!result.contains(array[i])){
				result.add(array[i]);
			}
		}
		return ArrayUtils.toPrimitive(result.toArray(new Long[result.size()]));
	}

	public static long getIdFromStr(String str){
		return getIdFromStr(str, -1);
	}
	
	public static long getIdFromStr(String str, long defaultValue){
		// A numeric string is taken as the ID; otherwise it is looked up as a username, and -1
		// from that lookup maps to the default.
		try{
			return Long.parseLong(str);
		}catch(Exception e){
			long id = getPlatformProvider().getUserIdByName(str);
			return id == -1 ? defaultValue : id;
		}		
	}

	/**
	 * 将用户名或者id解析为用户id
	 * Resolves a username or ID to the user ID
	 */
	public static long getUserIdFromStr(String str){
		return getUserIdFromStr(str, -1);
	}

	/**
	 * 将用户名或者id解析为用户id
	 * Resolves a username or ID to the user ID
	 */
	public static long getUserIdFromStr(String str, long defaultValue){
		ResolveUsernameProcessor processor = (ResolveUsernameProcessor) ExtraReportClassManager.getInstance().getSingle("ResolveUsernameProcessor");
		// A registered processor's answer is returned unconditionally, bypassing both numeric
		// parsing and the default value.
		if (processor != null) {
			return processor.resolveUsername(str);
		}
		try{
			return Long.parseLong(str);
		}catch(Exception e){
			long id = getPlatformProvider().getUserIdByName(str);
			return id == -1 ? defaultValue : id;
		}

	}

	/**
	 * 解析整数，失败时返回-1
	 * Parses an integer, -1 on failure
	 */
	public static int getIntFromStr(String str){
		return getIntFromStr(str, -1);
	}

	/**
	 * 解析整数，失败时返回默认值
	 * Parses an integer, the default value on failure
	 */
	public static int getIntFromStr(String str, int defaultInt){
		try{
			return Integer.parseInt(str);
		}catch(Exception e){
			return defaultInt;
		}		
	}

	/**
	 * 判断用户id是否无效（为负数且不是管理员）
	 * 
	 * @param userId 用户id
	 * @return 是否无效
	 * Determines whether the user ID is invalid (negative and not the root ID)
	 * 
	 * @param userId The user ID
	 * @return boolean Whether the ID is invalid
	 */
	public static boolean invalidUser(long userId) {
		// -999 is the root ID, so it is the one negative value treated as a valid user.
		if(userId < 0 && userId != -999){
			return true;
		}
		return false;
	}
	
	public static boolean isRoot(long userId){
		return userId == -999;
	}

	/**
	 * 去掉taskId中FLAG及其后面的部分
	 * Strips FLAG and everything after it from the task ID
	 */
	public static long getTreatedTaskId(long allTaskId){
		String str = String.valueOf(allTaskId);
		// The first occurrence of FLAG in the decimal form is used. For example, 421234567890
		// becomes 42. A FLAG at index 0 leaves an empty string, and parseLong then throws.
		int index = str.indexOf(FLAG);
		if(index == -1){
			return allTaskId;
		}
		str = str.substring(0, index);
		return Long.parseLong(str);
	}
}
