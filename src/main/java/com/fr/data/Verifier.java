package com.fr.data;

import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;

import java.util.ArrayList;
import java.util.List;

/**
 * The verify rules of a data-entry report checked before a submit. A built-in verifier holds
 * formula rules checked by the sheet; another kind checks the report itself in execute, with the
 * report and the list of results on the calculator.
 */
public class Verifier {

	/**
	 * How a check came out.
	 */
	public enum Status {
		SUCCESS, WARNING, ERROR
	}

	private final List<VerifyItem> items = new ArrayList<VerifyItem>();

	public boolean isBuiltInVerify() {
		// True: these rules are formulas the sheet checks, and execute here does nothing.
		return true;
	}

	public void addVerifyItem(VerifyItem item) {
		items.add(item);
	}

	public int getVerifyItemsCount() {
		return items.size();
	}

	public VerifyItem getVerifyItem(int index) {
		// Throws IndexOutOfBoundsException outside 0 to count - 1.
		return items.get(index);
	}

	/**
	 * Checks the report; a built-in verifier's rules are checked by the sheet instead.
	 */
	public void execute(Calculator calculator) throws Exception {
	}

	/**
	 * The rules as the offline page checks them: {builtIn, items: [{formula, message}]}.
	 */
	public JSONObject toJSONObjectContent() throws JSONException {
		JSONArray ja = new JSONArray();
		for (VerifyItem item : items) {
			// Each item needs a formula; its text goes to the page as toString gives it.
			ja.put(new JSONObject().put("formula", item.getFormula().toString()).put("message", item.getMessage()));
		}
		// builtIn comes from isBuiltInVerify, so a verifier that overrides it reports its own
		// kind.
		return new JSONObject().put("builtIn", isBuiltInVerify()).put("items", ja);
	}
}
