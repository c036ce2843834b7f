package com.fr.stable.core;

import com.fr.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Handed along while a page is written out, for the nodes met on the way. */
public class NodeVisitor {
    private final Map<String, List<Object>> finds = new HashMap<String, List<Object>>();

    /** Records a node of the given kind (e.g. "simplechart") met while writing. */
    public void find(String kind, Object node) {
        // A kind's list is made the first time a node of that kind is found.
        List<Object> nodes = finds.get(kind);
        if (nodes == null) {
            nodes = new ArrayList<Object>();
            finds.put(kind, nodes);
        }
        nodes.add(node);
    }

    /** The nodes of the kind met so far, in the order met. */
    public JSONArray findsToJSONArray(String kind) {
        List<Object> nodes = finds.get(kind);
        // A kind never found gives an empty array, never null.
        return nodes == null ? new JSONArray() : new JSONArray(nodes);
    }
}
