package com.fr.json;

import java.util.ArrayList;
import java.util.List;

/** Small helpers over JSON objects and arrays. */
public class JSONUtils {
	private JSONUtils() {
	}

	/** Puts a rectangle as "x", "y", "width" and "height". */
	public static void putRectangle(JSONObject jo, double x, double y, double width, double height) throws JSONException {
		jo.put("x", x);
		jo.put("y", y);
		jo.put("width", width);
		jo.put("height", height);
	}

	/** The elements of the array, in order. */
	public static List JSONArrayToList(JSONArray array) {
		List list = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			// The list gets length() entries in array order, each as opt returns it; an empty
			// array gives an empty list.
			list.add(array.opt(i));
		}
		return list;
	}
}
