package com.fr.web.core.process.reportprocess;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;

/**
 * A task's reminder on issue, from the JSON {useEmail, email_to, email_title, email_context,
 * useToast, toast_to, toast_context}; the recipients are JSON arrays as text.
 */
public class RemindControl {
    private JSONObject json;

    public RemindControl(String text) throws JSONException {
        // Kept whole; each getter reads its key when called.
        this.json = new JSONObject(text);
    }

    public boolean isUseEmail() {
        return json.optBoolean("useEmail");
    }

    public boolean isUseToast() {
        return json.optBoolean("useToast");
    }

    public String getEmail_to() {
        // Without the key, "[]", an empty list of recipients; the same holds for toast_to.
        return json.optString("email_to", "[]");
    }

    public String getEmail_title() {
        return json.optString("email_title");
    }

    public String getEmail_context() {
        return json.optString("email_context");
    }

    public String getToast_to() {
        return json.optString("toast_to", "[]");
    }

    public String getToast_context() {
        return json.optString("toast_context");
    }
}
