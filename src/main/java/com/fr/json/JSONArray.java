package com.fr.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A JSON array: org.json's, whose nested objects and arrays come back as this package's types
 * and whose failures are this package's JSONException.
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
	}

	public JSONArray(String source) throws JSONException {
		// Invalid text raises this package's JSONException.
		this(items(source));
	}

	public JSONArray(Collection collection) {
		super(collection);
	}

	/** The items of a Java array. */
	public JSONArray(Object array) throws JSONException {
		this(items(array));
	}

	/** The items of a JSON text or a Java array, taken over as they are: nested ones become ours when read. */
	private static Collection items(Object source) {
		try {
			// A String, even passed as Object, is parsed as JSON text; anything else goes to
			// org.json's array constructor, and its failure becomes our JSONException.
			org.json.JSONArray parsed = source instanceof String ? new org.json.JSONArray((String) source) : new org.json.JSONArray(source);
			List items = new ArrayList();
			for (int i = 0; i < parsed.length(); i++) {
				// org.json's opt, so nested values stay org.json's until read from this array.
				items.add(parsed.opt(i));
			}
			return items;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Object opt(int index) {
		// null past the end, and nothing is stored then.
		Object value = super.opt(index);
		Object owned = JSONObject.own(value);
		if (owned != value) {
			// stored back, so that changes to the nested value stay in this array
			super.put(index, owned);
		}
		return owned;
	}

	public Object get(int index) throws JSONException {
		// Checked here because opt gives null past the end instead of failing.
		if (index < 0 || index >= length()) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return opt(index);
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(int index) throws JSONException {
		Object value = get(index);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}

	public JSONArray optJSONArray(int index) {
		Object value = opt(index);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/** The value's text; an object or array gives its JSON text (the workflow reads its entries both ways). */
	public String getString(int index) throws JSONException {
		// A JSON null gives the text "null".
		return get(index).toString();
	}

	public int getInt(int index) throws JSONException {
		try {
			// org.json's rules apply, so a string holding a number is accepted too.
			return super.getInt(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(int index) throws JSONException {
		try {
			return super.getLong(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(int index) throws JSONException {
		try {
			return super.getBoolean(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Returns this class, so calls chain on it.
	 */
	public JSONArray put(Object value) {
		try {
			super.put(value);
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray put(int index, Object value) throws JSONException {
		try {
			// A negative index fails; one past the end extends the array as org.json does.
			super.put(index, value);
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray put(Collection value) {
		// Wrapped as our JSONArray, so it comes back as is when read.
		return put((Object) new JSONArray(value));
	}

	public JSONArray put(boolean value) {
		// Boxed so the call goes through put(Object) and its exception wrapping.
		return put((Object) Boolean.valueOf(value));
	}

	public JSONArray put(int value) {
		return put((Object) Integer.valueOf(value));
	}

	public JSONArray put(long value) {
		return put((Object) Long.valueOf(value));
	}

	public JSONArray put(double value) {
		return put((Object) Double.valueOf(value));
	}
}
