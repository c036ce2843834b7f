package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

/**
 * What the listings show of a process or a task: who made it, under which name, as JSON.
 */
public interface ProcessElement {

    long getId();

    String getName();

    long getCreatorId();

    /**
     * The JSON a listing shows for this element.
     */
    JSONObject createJSONObject() throws JSONException;
}
