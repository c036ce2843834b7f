package com.fr.general;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.fr.base.FRContext;

/** The texts the server shows and logs, by key, from the bundle com/fr/general/locale/fr*.properties. */
public class Inter {
	private static final String BUNDLE = "com.fr.general.locale.fr";

	private Inter() {
	}

	/** The text of the key in the server's language; the key itself when there is none. */
	public static String getLocText(String key) {
		try {
			// The bundle is looked up on each call in the server's current locale, with
			// ResourceBundle's fallback.
			return ResourceBundle.getBundle(BUNDLE, FRContext.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The texts of the keys, the i-th separator (the last one when there are fewer) between them. */
	public static String getLocText(String[] keys, String[] separators) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0 && separators.length > 0) {
				// E.g. keys a, b, c with separators {", "} give "a, b, c"; with no separators the
				// texts run together.
				sb.append(separators[Math.min(i - 1, separators.length - 1)]);
			}
			sb.append(getLocText(keys[i]));
		}
		return sb.toString();
	}
}
