/*
 * Puts the cell's place into its JSON: column, row and spans come from the cell itself, and width
 * and height from the size passed in by the outlet.
 */
package com.fr.web.output.json.cell;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;

import java.awt.Dimension;

/**
 * The cell's place: "col", "row", its spans "colSpan"/"rowSpan" and its size "width"/"height" in pixels.
 */
public class CellColRowBuildAction implements CellBuildAction {

    public void build(JSONObject cellJSON, CellElement cell, Dimension size, Repository repo, NodeVisitor nodes) throws JSONException {
        cellJSON.put("col", cell.getColumn());
        cellJSON.put("row", cell.getRow());
        cellJSON.put("colSpan", cell.getColumnSpan());
        cellJSON.put("rowSpan", cell.getRowSpan());
        // The pixel size comes from the given size, not from the spans, so one cell can be sent at
        // different sizes.
        cellJSON.put("width", size.width);
        cellJSON.put("height", size.height);
    }
}
