package com.fr.base.platform.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's message center: the stores of the messages shown to users, by message type.
 */
public class MessageHelper {
	/**
	 * A plain HashMap, so every access goes through the synchronized methods.
	 */
	private static final Map DAOS = new HashMap();

	private MessageHelper() {
	}

	public static synchronized void registerMessageDataAccessObject(String type, Object dao) {
		// A later store for the same type replaces the earlier one.
		DAOS.put(type, dao);
	}
}
