package com.fr.web.reportlet;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.web.request.AbstractReportletRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Several templates opened as one, listed by the request's "reportlets" parameter, a JSON array
 * such as [{reportlet: "a.cpt", p: 1}, {reportlet: "b.cpt"}].
 */
public class MultiTemplateReportlet {

    private MultiTemplateReportlet() {
    }

    /**
     * Puts each listed template's path into templateList and its other keys, as its parameters,
     * into paraMapList at the same index; the key that names the template goes into
     * tobeRemovedKey. Without the parameter the list holds templateName alone.
     */
    public static void createReportsFromReportlets(String templateName, List templateList, List tobeRemovedKey, List paraMapList, AbstractReportletRequest req) throws Exception {
        Object reportlets = req.getParameter("reportlets");
        if (reportlets == null) {
            templateList.add(templateName);
            paraMapList.add(new HashMap());
            return;
        }
        // This is added before any entry is read, so the key that names a template never becomes
        // one of its parameters. Keys already in the list are left out too.
        tobeRemovedKey.add("reportlet");
        // Throws JSONException when the parameter is not a JSON array. An empty array adds no
        // template.
        JSONArray array = new JSONArray(reportlets.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.getJSONObject(i);
            Map paraMap = new HashMap();
            for (Iterator it = jo.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                if (!tobeRemovedKey.contains(key)) {
                    // Values keep their JSON type, so p: 1 stays a number.
                    paraMap.put(key, jo.get(key));
                }
            }
            // Throws when an entry lacks "reportlet". Neither list has grown for that entry yet,
            // so both lists stay the same length.
            templateList.add(jo.getString("reportlet"));
            paraMapList.add(paraMap);
        }
    }
}
