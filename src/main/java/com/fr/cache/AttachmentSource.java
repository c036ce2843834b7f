package com.fr.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The attachments uploaded in each session, by session id. */
public class AttachmentSource {
	private static final Map ATTACHMENTS = new HashMap();

	private AttachmentSource() {
	}

	/** Forgets the attachments of a session that ends. */
	public static synchronized List removeAttachment(String sessionID) {
		// The session's list, or null when it uploaded nothing or was removed already.
		return (List) ATTACHMENTS.remove(sessionID);
	}
}
