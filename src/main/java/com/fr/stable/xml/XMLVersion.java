package com.fr.stable.xml;

/**
 * The version of the program that wrote an XML file, "major.minor.patch" (the root element's
 * "xmlVersion" attribute). Files without one are taken as written by the current version.
 */
public class XMLVersion implements Comparable {
	public static final XMLVersion REPORT_REFECT_FOR65 = new XMLVersion("6.5.0");
	public static final XMLVersion REPORT_REFECT_FOR65_4 = new XMLVersion("6.5.4");
	public static final XMLVersion REMOVE_COLUMN_ROW_FROM_FLOATELEMENT = new XMLVersion("6.5.5");
	public static final XMLVersion CURRENT = new XMLVersion("8.0.0");

	/**
	 * Missing parts stay 0, so "6.5" reads as 6.5.0; parts after the third are ignored.
	 */
	private final int[] parts = new int[3];

	public XMLVersion(String text) {
		String[] s = text.trim().split("\\.");
		for (int i = 0; i < parts.length && i < s.length; i++) {
			// A part that is not a number throws NumberFormatException.
			parts[i] = Integer.parseInt(s[i].trim());
		}
	}

	/** Major and minor as a number: "6.5.4" gives 6.5. */
	public double getVersion() {
		return Double.parseDouble(parts[0] + "." + parts[1]);
	}

	public boolean isAfterREPORT_REFECT_FOR65_XML_VERSION() {
		// The named version itself counts as after.
		return compareTo(REPORT_REFECT_FOR65) >= 0;
	}

	public boolean isAfterREPORT_REFECT_FOR65_4_XML_VERSION() {
		return compareTo(REPORT_REFECT_FOR65_4) >= 0;
	}

	public boolean isAfterREMOVE_COLUMN_ROW_FROM_FLOATELEMENT() {
		return compareTo(REMOVE_COLUMN_ROW_FROM_FLOATELEMENT) >= 0;
	}

	/**
	 * Compares major, then minor, then patch as numbers, so 6.5.10 comes after 6.5.4.
	 */
	public int compareTo(Object o) {
		XMLVersion other = (XMLVersion) o;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != other.parts[i]) {
				return parts[i] < other.parts[i] ? -1 : 1;
			}
		}
		return 0;
	}

	public String toString() {
		return parts[0] + "." + parts[1] + "." + parts[2];
	}
}
