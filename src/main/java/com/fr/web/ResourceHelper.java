package com.fr.web;

import com.fr.base.Utils;
import com.fr.script.Calculator;

import java.util.Locale;

/**
 * The script every report page starts with.
 */
public class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * Declares FR with the page's locale and whether the page keeps its server session alive:
     * not when the thread's saved variable "session_heart_beat" is "false".
     */
    public static String createDefaultJs(Locale locale) {
        // Only the text "false" turns the heartbeat off; a missing variable or any other value
        // keeps it on.
        boolean heartBeat = !"false".equals(Utils.objectToString(Calculator.getSavedVariables().get("session_heart_beat")));
        return "var FR = window.FR || (window.FR = {});\n"
                + "FR.locale = \"" + locale + "\";\n"
                + "FR.sessionHeartBeat = " + heartBeat + ";\n";
    }
}
