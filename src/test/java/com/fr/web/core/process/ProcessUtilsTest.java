/*
 * Checks how ProcessUtils turns user ids and name strings into display names, mail addresses, ids
 * and department data, against the users that TestSupport.registerUsers puts in place once, before
 * any test runs.
 */
package com.fr.web.core.process;

import com.fr.TestSupport;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ProcessUtilsTest {

	@BeforeClass
	public static void directory() throws Exception {
		TestSupport.registerUsers();
	}

	@Test
	public void namesAndMailsOfUsers() {
		assertEquals("Li(li01)", ProcessUtils.getUserName(1));
		assertEquals("wang", ProcessUtils.getUserName(2, false));
		// The id -999 is named "admin", yet rolesOfUsers finds no department info for it.
		assertEquals("admin", ProcessUtils.getUserName(-999));
		assertEquals("li01@example.com", ProcessUtils.getUserEmail(1));
		assertEquals("", ProcessUtils.getUserEmail(3));
		assertEquals("li01", ProcessUtils.getUserNameById("li01"));
		assertEquals("wang", ProcessUtils.getUserNameById("2"));
		// A known user name gives that user's id, a number is taken as the id itself, and an
		// unknown name gives -1.
		assertEquals(1, ProcessUtils.getUserIdFromStr("li01"));
		assertEquals(7, ProcessUtils.getUserIdFromStr("7"));
		assertEquals(-1, ProcessUtils.getUserIdFromStr("nobody"));
	}

	@Test
	public void rolesOfUsers() {
		// Department names come joined by a comma with no space, in the order of their ids 100 and
		// 101.
		assertEquals("Sales,Audit", ProcessUtils.getUserDepartmentName(1));
		assertArrayEquals(new long[]{100, 101}, ProcessUtils.getUserDepartmentIds(1));
		assertEquals("AuditClerk", ProcessUtils.getCompanyRoleName(11));
		assertEquals(0, ProcessUtils.getUserDepartmentInfo(-999).length());
	}
}
