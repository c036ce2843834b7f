package com.fr.base;

import java.io.File;

/**
 * STAND-IN for the mail server, which is not part of this server: a mail is not sent but
 * recorded in the server log (recipients, subject, text, attachment).
 */
public class EmailManager {

	public void send(String to, String subject, String text) throws Exception {
		FRContext.getLogger().info("mail to " + to + ": " + subject + "\n" + text);
	}

	public void send(String to, String cc, String bcc, String subject, String text, File attachment) throws Exception {
		FRContext.getLogger().info("mail to " + to + " cc " + cc + " bcc " + bcc + ": " + subject + "\n" + text
				+ "\nattached: " + attachment);
	}
}
