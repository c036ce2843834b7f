package com.fr.web;

import javax.servlet.http.HttpServletRequest;

/** The browser of a request, as its User-Agent header tells: old Internet Explorers need other HTML. */
public class Browser {
	private final String userAgent;
	private final int ieVersion;

	private Browser(String userAgent) {
		// A request without the header counts as a browser other than Internet Explorer.
		this.userAgent = userAgent == null ? "" : userAgent;
		this.ieVersion = parseIEVersion(this.userAgent);
	}

	public static Browser resolve(HttpServletRequest req) {
		return new Browser(req == null ? null : req.getHeader("User-Agent"));
	}

	/** The version of Internet Explorer ("MSIE n" or "Trident/...; rv:n"), 0 for other browsers. */
	private static int parseIEVersion(String ua) {
		int i = ua.indexOf("MSIE ");
		if (i < 0) {
			// Internet Explorer 11 has no "MSIE" and gives its version after "rv:"; "Trident/"
			// without "rv:" gives 0.
			i = ua.indexOf("Trident/") >= 0 ? ua.indexOf("rv:") : -1;
			if (i < 0) {
				return 0;
			}
			i += 3;
		} else {
			i += 5;
		}
		int v = 0;
		// Reads only the leading digits, so "MSIE 10.0" gives 10.
		while (i < ua.length() && Character.isDigit(ua.charAt(i))) {
			v = v * 10 + (ua.charAt(i++) - '0');
		}
		return v;
	}

	/** Internet Explorer before 8, which renders in quirks mode. */
	public boolean isLowIEVersion() {
		return ieVersion > 0 && ieVersion < 8;
	}

	public boolean isQuirksModel() {
		return isLowIEVersion();
	}

	public boolean supportBoxModel() {
		return !isLowIEVersion();
	}

	/** Internet Explorer only sizes resizable boxes by its own script. */
	public boolean shouldWriteResizableFeature() {
		return ieVersion > 0;
	}

	/** Internet Explorer zooms absolute positions wrongly unless the parent is relative. */
	public boolean shouldRelativePosition4ZoomCSS() {
		return ieVersion > 0;
	}

	/** The file name as the Content-Disposition header carries it: UTF-8, percent-encoded. */
	public String getEncodedFileName4Download(String fileName) {
		try {
			// URLEncoder writes a space as '+', which is not decoded in a header, so it becomes
			// %20: "a b.xls" gives "a%20b.xls".
			return java.net.URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached.
			return fileName;
		}
	}

	public String toString() {
		return ieVersion > 0 ? "IE" + ieVersion : userAgent;
	}
}
