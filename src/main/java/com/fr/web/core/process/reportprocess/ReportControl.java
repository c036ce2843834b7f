/*
 * Parses one report entry of a node from JSON into a path, an optional operator and a raw
 * parameter array. It answers whether a given user undertakes the report and builds Parameter
 * objects only when getParameters is called, so a malformed parameter entry fails there and not in
 * the constructor.
 */
package com.fr.web.core.process.reportprocess;

import com.fr.base.Parameter;
import com.fr.general.FArray;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;

/**
 * One report of a process node: its path, who fills it in and the parameters it opens with,
 * from the JSON {reportPath, operator, parameters: [{name, value}]}.
 */
public class ReportControl {
    private String reportPath;
    private ProcessOperator operator;
    private JSONArray parameters;

    public ReportControl(String text) throws JSONException {
        this(new JSONObject(text));
    }

    public ReportControl(JSONObject json) {
        this.reportPath = json.optString("reportPath");
        // With a null default, an entry without "operator" leaves operator null, and isUnderTakeBy
        // is then false for every user.
        String text = json.optString("operator", null);
        this.operator = text == null ? null : new ProcessOperator(text);
        this.parameters = json.optJSONArray("parameters");
    }

    public String getReportPath() {
        return reportPath;
    }

    public ProcessOperator getOperator() {
        return operator;
    }

    public boolean isUnderTakeBy(long userId) {
        return operator != null && operator.isUnderTakeBy(userId);
    }

    public FArray getParameters() throws JSONException {
        FArray array = new FArray(new Parameter[0]);
        // Because of the null check in the condition, a missing "parameters" array gives an empty
        // FArray rather than an error.
        for (int i = 0; parameters != null && i < parameters.length(); i++) {
            JSONObject parameter = parameters.getJSONObject(i);
            // Each entry needs a name, since getString throws JSONException without one, while a
            // missing value becomes null through opt; {"name":"area","value":"north"} gives the
            // parameter area = "north".
            array.add(new Parameter(parameter.getString("name"), parameter.opt("value")));
        }
        return array;
    }
}
