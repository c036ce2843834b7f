package com.fr.web.output.json.cell;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;
import com.fr.web.output.exception.OutputException;

import java.awt.Dimension;

/**
 * One part of a cell's JSON (its place, value, style, hyperlinks), put in by a JSONCellOutlet.
 */
public interface CellBuildAction {

    /**
     * Puts this action's part of the cell, shown at the given size in pixels, into the cell's JSON.
     */
    void build(JSONObject cellJSON, CellElement cell, Dimension size, Repository repo, NodeVisitor nodes) throws JSONException, OutputException;
}
