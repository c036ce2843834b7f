package com.fr.base.platform;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * The surrounding platform's directory of users, departments (company roles: a post in a
 * department) and custom roles. Registered under "PlatformProvider" in StableFactory.
 */
public interface PlatformProvider {

	/** The id of the request's user; -1 when none is known. */
	long getCurrentUserID(HttpServletRequest req);

	/**
	 * The name of the request's user.
	 */
	String getCurrentUserName(HttpServletRequest req);

	/** Whether the request comes in through one of the platform's report entries. */
	boolean isReportEntryRequest(HttpServletRequest req);

	/** {email, realname, username}; empty for an unknown id. */
	JSONObject getUserInfoById(long userId);

	/** -1 for an unknown name. */
	long getUserIdByName(String userName);

	/** {departmentname, postname, departmentid}; empty for an unknown id. */
	JSONObject getCompanyRoleInfoById(long companyRoleId);

	/** {text}; empty for an unknown id. */
	JSONObject getCustomRoleInfoById(long customRoleId);

	/**
	 * Ids to look up with getCompanyRoleInfoById.
	 */
	long[] getCompanyRolesByUserId(long userId);

	/**
	 * Ids to look up with getCustomRoleInfoById.
	 */
	long[] getCustomRolesByUserId(long userId);

	/**
	 * User ids to look up with getUserInfoById.
	 */
	long[] getUsersByCompanyRoleId(long companyRoleId);

	/**
	 * User ids to look up with getUserInfoById.
	 */
	long[] getUsersByCustomRoleId(long customRoleId);

	/** [{value: id, username, realname}]; the workflow asks with false. */
	JSONArray getAllUsers(boolean flag);

	/** The company roles: [{value: id, departmentname, postname}] */
	JSONArray getAllRoles();
}
