package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

/**
 * A node's alert, from the JSON {time, unit "m"/"h"/"d", type "email"/"toast"/"all"}: how long
 * after a task reaches the node its undertakers are alerted, and how.
 */
public class AlertControl {
    private int time;
    private String unit;
    private String type;

    public AlertControl(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        this.time = json.optInt("time");
        // The unit defaults to hours; any unit other than d or m also counts as hours in
        // getTimeMil.
        this.unit = json.optString("unit", "h");
        this.type = json.optString("type");
    }

    public boolean isValid() {
        // A missing time (0), a negative one or an unknown type makes the alert invalid.
        return time > 0 && (isEmail() || isToast() || isAll());
    }

    public long getTimeMil() {
        long minute = 60 * 1000L;
        long factor = "d".equals(unit) ? 24 * 60 * minute : "m".equals(unit) ? minute : 60 * minute;
        // E.g. time 2, unit d: 2 × 86,400,000 = 172,800,000 ms. The factor is long, so the product
        // is computed in long.
        return time * factor;
    }

    public String getTimeString() {
        // The unit as given, e.g. 3 and h give 3h.
        return time + unit;
    }

    public boolean isEmail() {
        return "email".equals(type);
    }

    public boolean isToast() {
        return "toast".equals(type);
    }

    public boolean isAll() {
        return "all".equals(type);
    }
}
