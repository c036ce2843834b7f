package com.fr.web.output.json.cell;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.cell.CellElement;
import com.fr.stable.core.NodeVisitor;
import com.fr.stable.web.Repository;
import com.fr.web.output.exception.OutputException;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns one cell into a JSON object: its actions run in the order added, each putting its part.
 * The outlet is reused: resetCell and setCellDimension set the cell to write next.
 */
public class JSONCellOutlet {
    private final List<CellBuildAction> actions = new ArrayList<CellBuildAction>();
    private Repository repo;
    private CellElement cell;
    private Dimension cellDimension;

    public void addCellPutAction(CellBuildAction action) {
        actions.add(action);
    }

    public void setRepository(Repository repo) {
        this.repo = repo;
    }

    public void setCellDimension(Dimension cellDimension) {
        this.cellDimension = cellDimension;
    }

    /**
     * Only the cell changes; the size stays as set for the previous cell until setCellDimension is
     * called again.
     */
    public void resetCell(CellElement cell) {
        this.cell = cell;
    }

    public JSONObject out(NodeVisitor nodes) throws JSONException, OutputException {
        // A new object each call, so nothing carries over from the last cell.
        JSONObject cellJSON = new JSONObject();
        // All actions fill one object, so a later action putting the same key replaces an earlier
        // one.
        for (CellBuildAction action : actions) {
            action.build(cellJSON, cell, cellDimension, repo, nodes);
        }
        return cellJSON;
    }
}
