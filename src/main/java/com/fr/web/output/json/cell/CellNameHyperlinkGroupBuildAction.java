/*
 * Adds the cell's hyperlinks to its JSON as whatever BaseUtils.createJSLink makes of the whole
 * group.
 */
package com.fr.web.output.json.cell;

import com.fr.base.BaseUtils;
import com.fr.js.NameJavaScriptGroup;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;

import java.awt.Dimension;

/**
 * The cell's hyperlinks ("hyperlink"), when it has any.
 */
public class CellNameHyperlinkGroupBuildAction implements CellBuildAction {

    public void build(JSONObject cellJSON, CellElement cell, Dimension size, Repository repo, NodeVisitor nodes) throws JSONException {
        NameJavaScriptGroup group = cell.getNameHyperlinkGroup();
        // If the group is null or empty, nothing is put, so a cell without links has no
        // "hyperlink" key at all.
        if (group != null && group.size() > 0) {
            cellJSON.put("hyperlink", BaseUtils.createJSLink(group, repo));
        }
    }
}
