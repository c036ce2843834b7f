/*
 * Subclasses org.json's object so callers get this package's types and unchecked exception.
 * Parsing, getters and puts wrap org.json failures in JSONException, and nested objects and arrays
 * are converted lazily, on their first read through opt, then stored back in place.
 */
package com.fr.json;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object: org.json's, whose nested objects and arrays come back as this package's types
 * and whose failures are this package's JSONException.
 */
public class JSONObject extends org.json.JSONObject {
	public static final JSONObject EMPTY = new JSONObject();

	public JSONObject() {
	}

	/**
	 * Parsing happens in parse, before the super call, so that org.json's exception can be
	 * translated; nested values stay org.json types until they are read.
	 */
	public JSONObject(String source) throws JSONException {
		super(parse(source));
	}

	public static JSONObject create() {
		return new JSONObject();
	}

	/**
	 * Copies the parsed top-level entries into a map. For {"a":{"b":1}}, the map holds a plain
	 * org.json object under "a", which the first opt("a") turns into ours.
	 */
	private static Map parse(String source) {
		try {
			org.json.JSONObject parsed = new org.json.JSONObject(source);
			Map map = new HashMap();
			for (Iterator it = parsed.keys(); it.hasNext(); ) {
				String key = (String) it.next();
				map.put(key, parsed.opt(key));
			}
			return map;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** The value as this package's type: an org.json object or array is copied one level deep. */
	static Object own(Object value) {
		if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
			org.json.JSONObject source = (org.json.JSONObject) value;
			JSONObject copy = new JSONObject();
			for (Iterator it = source.keys(); it.hasNext(); ) {
				String key = (String) it.next();
				copy.putValue(key, source.opt(key));
			}
			return copy;
		}
		if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
			org.json.JSONArray source = (org.json.JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				copy.put(source.opt(i));
			}
			return copy;
		}
		return value;
	}

	/**
	 * Stores through org.json's put directly, without this class's exception translation; own is
	 * static and uses it to fill the copy.
	 */
	private void putValue(String key, Object value) {
		super.put(key, value);
	}

	public Object opt(String key) {
		Object value = super.opt(key);
		Object owned = own(value);
		if (owned != value) {
			// stored back, so that changes to the nested value stay in this object
			super.put(key, owned);
		}
		return owned;
	}

	/**
	 * A null or absent key fails; a key holding JSONObject.NULL counts as present and is returned.
	 */
	public Object get(String key) throws JSONException {
		if (key == null || !has(key)) {
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return opt(key);
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		Object value = get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	public JSONArray optJSONArray(String key) {
		Object value = opt(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/** The value's text; a number, object or array gives its JSON text (the workflow reads its states so). */
	public String getString(String key) throws JSONException {
		// Calls toString on the value: 5 gives "5", and JSONObject.NULL gives "null".
		return get(key).toString();
	}

	/**
	 * org.json performs the numeric conversion; when it fails, for instance on non-numeric text,
	 * the failure is rethrown with the same message.
	 */
	public int getInt(String key) throws JSONException {
		try {
			return super.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String key) throws JSONException {
		try {
			return super.getLong(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public double getDouble(String key) throws JSONException {
		try {
			return super.getDouble(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String key) throws JSONException {
		try {
			return super.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject put(String key, Object value) throws JSONException {
		try {
			super.put(key, value);
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Converted to our JSONArray at once, so later reads need no conversion.
	 */
	public JSONObject put(String key, Collection value) throws JSONException {
		return put(key, (Object) new JSONArray(value));
	}

	/**
	 * Stored as a plain org.json object, which becomes ours on its first read through opt.
	 */
	public JSONObject put(String key, Map value) throws JSONException {
		return put(key, (Object) new org.json.JSONObject(value));
	}

	/**
	 * Boxing sends the call to put(String, Object), with its exception translation; passing the
	 * primitive would call this method again.
	 */
	public JSONObject put(String key, boolean value) throws JSONException {
		return put(key, (Object) Boolean.valueOf(value));
	}

	public JSONObject put(String key, int value) throws JSONException {
		return put(key, (Object) Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) throws JSONException {
		return put(key, (Object) Long.valueOf(value));
	}

	public JSONObject put(String key, double value) throws JSONException {
		return put(key, (Object) Double.valueOf(value));
	}
}
