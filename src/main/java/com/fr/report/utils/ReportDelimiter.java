package com.fr.report.utils;

/**
 * How a role is written where users and roles stand side by side (a process node's operators):
 * its type (1 company role, 2 custom role), the delimiter, its id; a user is written by id or name.
 */
public class ReportDelimiter {
	/**
	 * Joins a role as type, this delimiter, id, e.g. type 2 and id 15 give "2_15".
	 */
	private static final String DELIMITER = "_";

	private ReportDelimiter() {
	}

	public static String getDelimiter() {
		return DELIMITER;
	}

	public static String getUserAndRoleString(Object roleType, long roleId) {
		return roleType + DELIMITER + roleId;
	}

	public static boolean containsRoleDelimiter(String id) {
		// Digits, the delimiter, then an id that may be negative: "1_-3" matches, a user id of
		// digits alone does not.
		return id.matches("\\d+" + DELIMITER + "-?\\d+");
	}

	public static String getRoleType(String role) {
		// Throws when the string holds no delimiter, so test it with containsRoleDelimiter first.
		return role.substring(0, role.indexOf(DELIMITER));
	}

	public static String getRoleId(String role) {
		return role.substring(role.indexOf(DELIMITER) + DELIMITER.length());
	}
}
