package com.fr.base.platform;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * STAND-IN for the surrounding platform's user and role directory, which is not part of this
 * server. It reads users, company roles (a post in a department) and custom roles from a
 * properties file: the setting fr.platform.users, by default platform-users.properties in the
 * server's folder fr.home (default "webroot"); no file, no users. Lines:
 *   user.ID = username, real name, e-mail
 *   companyrole.ID = department id, department, post, user ids separated by spaces
 *   customrole.ID = name, user ids separated by spaces
 * The current user is the one the container authenticated, else the request parameter fr_username.
 */
public class FilePlatformProvider implements PlatformProvider {
	private final Map users = new TreeMap();
	private final Map companyRoles = new TreeMap();
	private final Map customRoles = new TreeMap();

	public FilePlatformProvider() throws IOException {
		this(new File(System.getProperty("fr.platform.users",
				new File(System.getProperty("fr.home", "webroot"), "platform-users.properties").getPath())));
	}

	public FilePlatformProvider(File file) throws IOException {
		Properties props = new Properties();
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		for (String key : props.stringPropertyNames()) {
			int dot = key.indexOf('.');
			Map target = key.startsWith("user.") ? users : key.startsWith("companyrole.") ? companyRoles
					: key.startsWith("customrole.") ? customRoles : null;
			if (target != null) {
				String[] values = props.getProperty(key).split(",", -1);
				for (int i = 0; i < values.length; i++) {
					values[i] = values[i].trim();
				}
				target.put(Long.valueOf(key.substring(dot + 1).trim()), values);
			}
		}
	}

	public long getCurrentUserID(HttpServletRequest req) {
		String name = getCurrentUserName(req);
		return name == null ? -1 : getUserIdByName(name);
	}

	public String getCurrentUserName(HttpServletRequest req) {
		return req.getRemoteUser() != null ? req.getRemoteUser() : req.getParameter("fr_username");
	}

	/** There is no platform around the server, so no request comes through its report entries. */
	public boolean isReportEntryRequest(HttpServletRequest req) {
		return false;
	}

	public JSONObject getUserInfoById(long userId) {
		JSONObject info = new JSONObject();
		String[] user = (String[]) users.get(userId);
		if (user != null) {
			info.put("username", user[0]).put("realname", field(user, 1)).put("email", field(user, 2));
		}
		return info;
	}

	public long getUserIdByName(String userName) {
		for (Object entry : users.entrySet()) {
			if (((String[]) ((Map.Entry) entry).getValue())[0].equals(userName)) {
				return (Long) ((Map.Entry) entry).getKey();
			}
		}
		return -1;
	}

	public JSONObject getCompanyRoleInfoById(long companyRoleId) {
		JSONObject info = new JSONObject();
		String[] role = (String[]) companyRoles.get(companyRoleId);
		if (role != null) {
			info.put("departmentid", role[0]).put("departmentname", field(role, 1)).put("postname", field(role, 2));
		}
		return info;
	}

	public JSONObject getCustomRoleInfoById(long customRoleId) {
		JSONObject info = new JSONObject();
		String[] role = (String[]) customRoles.get(customRoleId);
		if (role != null) {
			info.put("text", role[0]);
		}
		return info;
	}

	public long[] getCompanyRolesByUserId(long userId) {
		return rolesOf(companyRoles, 3, userId);
	}

	public long[] getCustomRolesByUserId(long userId) {
		return rolesOf(customRoles, 1, userId);
	}

	public long[] getUsersByCompanyRoleId(long companyRoleId) {
		return ids(field((String[]) companyRoles.get(companyRoleId), 3));
	}

	public long[] getUsersByCustomRoleId(long customRoleId) {
		return ids(field((String[]) customRoles.get(customRoleId), 1));
	}

	public JSONArray getAllUsers(boolean flag) {
		JSONArray all = new JSONArray();
		for (Object entry : users.entrySet()) {
			String[] user = (String[]) ((Map.Entry) entry).getValue();
			all.put(new JSONObject().put("value", ((Map.Entry) entry).getKey()).put("username", user[0]).put("realname", field(user, 1)));
		}
		return all;
	}

	public JSONArray getAllRoles() {
		JSONArray all = new JSONArray();
		for (Object entry : companyRoles.entrySet()) {
			String[] role = (String[]) ((Map.Entry) entry).getValue();
			all.put(new JSONObject().put("value", ((Map.Entry) entry).getKey()).put("departmentname", field(role, 1)).put("postname", field(role, 2)));
		}
		return all;
	}

	/** The roles of the map whose user list (at index) holds the user. */
	private static long[] rolesOf(Map roles, int index, long userId) {
		List found = new ArrayList();
		for (Object entry : roles.entrySet()) {
			long[] members = ids(field((String[]) ((Map.Entry) entry).getValue(), index));
			for (int i = 0; i < members.length; i++) {
				if (members[i] == userId) {
					found.add(((Map.Entry) entry).getKey());
					break;
				}
			}
		}
		long[] result = new long[found.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Long) found.get(i);
		}
		return result;
	}

	private static long[] ids(String list) {
		if (list.length() == 0) {
			return new long[0];
		}
		String[] parts = list.split("\\s+");
		long[] ids = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ids[i] = Long.parseLong(parts[i]);
		}
		return ids;
	}

	private static String field(String[] values, int index) {
		return values != null && index < values.length ? values[index] : "";
	}
}
