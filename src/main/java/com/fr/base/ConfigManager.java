package com.fr.base;

import java.util.HashMap;
import java.util.Map;

/** The server's settings (system properties) and its global attributes by type. */
public class ConfigManager {
	/**
	 * Created once, when the class loads.
	 */
	private static final ConfigManager INSTANCE = new ConfigManager();

	/**
	 * Read only under the instance's lock.
	 */
	private final Map globalAttributes = new HashMap();
	private final EmailManager emailManager = new EmailManager();

	private ConfigManager() {
	}

	public static ConfigManager getProviderInstance() {
		return INSTANCE;
	}

	/** The server-wide attribute of the type (e.g. the web attributes of reports); null when none is set. */
	public synchronized Object getGlobalAttribute(Class type) {
		return globalAttributes.get(type);
	}

	/** The charset of text the server writes (setting fr.charset, UTF-8 by default). */
	public String getServerCharset() {
		// Read on every call, so a change to the property shows at once.
		return System.getProperty("fr.charset", "UTF-8");
	}

	/** Whether data-entry pages use the short-cut keys (setting fr.writeShortCuts, false by default). */
	public boolean isWriteShortCuts() {
		// True only when the property is "true", in any case. Unset or any other value is false.
		return Boolean.getBoolean("fr.writeShortCuts");
	}

	/** The sender of the server's mail. */
	public EmailManager getEmailManager() {
		return emailManager;
	}
}
