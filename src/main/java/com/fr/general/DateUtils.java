package com.fr.general;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formats and dates as text. */
public class DateUtils {
	/** The format of dates exported to Excel. */
	public static final SimpleDateFormat DATEFORMAT2 = new SimpleDateFormat("yyyy-MM-dd");
	/** The format of dates with a time exported to Excel. */
	public static final SimpleDateFormat DATETIMEFORMAT2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private DateUtils() {
	}

	/** The date as text in the pattern; "" for no date. */
	public static String getDate2Str(String pattern, Date date) {
		// A new format on each call with the given pattern; an invalid pattern throws
		// IllegalArgumentException.
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}
}
