package com.fr.general;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/** Values as text, the server's printers and its build. */
public class GeneralUtils {
	private GeneralUtils() {
	}

	/** The value as text; "" for null. */
	public static String objectToString(Object value) {
		return value == null ? "" : value.toString();
	}

	/** The names of the printers the server can print to. */
	public static String[] getSystemPrinterNameArray() {
		// No flavor and no attributes: every print service is listed, whatever it prints.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		String[] names = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			names[i] = services[i].getName();
		}
		return names;
	}

	/** The server's build (the version its jar names); "" when it runs from classes. */
	public static String readBuildNO() {
		Package p = GeneralUtils.class.getPackage();
		// The manifest's Implementation-Version; null when there is no such entry, as with loose
		// class files.
		String version = p == null ? null : p.getImplementationVersion();
		return version == null ? "" : version;
	}
}
