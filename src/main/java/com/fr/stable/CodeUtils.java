package com.fr.stable;

/** HTML encoding of text and attribute values. */
public class CodeUtils {
	private CodeUtils() {
	}

	/** Text made safe inside an HTML element: & < >. */
	public static String htmlEncode(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/** Text made safe inside a quoted HTML attribute. */
	public static String attributeHtmlEncode(String text) {
		if (text == null) {
			return "";
		}
		// The "&" is replaced first, so entities made by the later replacements are not encoded
		// again.
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The attribute text with its entities made characters again. */
	public static String attributeHtmlDecode(String text) {
		if (text == null) {
			return "";
		}
		// "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;", not "<". A null text gives an
		// empty string.
		return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
