package com.fr.report.web.button.form;

import com.fr.cache.list.IntList;
import com.fr.form.ui.Button;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.script.Calculator;
import com.fr.stable.web.Repository;

/**
 * The button of a tree node in the data analysis view: a cell whose expansion has son cells
 * collapses and expands them. Each result cell has its own copy of the button, whose index list
 * tells what its cell toggles: first the direction, LEFT (the sons hang on the cell as their left
 * parent and take rows) or UP (as their up parent, taking columns), then the rows or columns of
 * the sons, ascending.
 */
public class TreeNodeToggleButton extends Button {

    /**
     * These are negative, so they stand apart from the row and column numbers that follow them in
     * the index list.
     */
    public static final int LEFT = -1;
    public static final int UP = -2;

    private IntList relativeIndexList;

    public IntList getRelativeIndexList() {
        return relativeIndexList;
    }

    public void setRelativeIndexList(IntList relativeIndexList) {
        this.relativeIndexList = relativeIndexList;
    }

    public JSONObject createJSONConfig(Repository repo, Calculator calculator, JSONObject base) throws JSONException {
        JSONObject config = super.createJSONConfig(repo, calculator, base);
        if (relativeIndexList != null) {
            // Example: a cell whose sons sit in rows 4 and 5 gives [-1, 4, 5]. The key is left out
            // when no list is set.
            config.put("relativeIndexList", new JSONArray(relativeIndexList.toArray()));
        }
        return config;
    }
}
