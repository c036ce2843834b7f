package com.fr.base.parameter;

import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.web.Repository;

/**
 * The parameter pane of a template: its widgets, as a form and for mobile clients.
 */
public interface ParameterUI {

    /** The pane as a widget container, to find its widgets by name. */
    ParameterForm convert();

    /** Puts the pane's widgets, executed for the repository's session, into the mobile JSON. */
    void executeMobileParaWidgets(Repository repo, JSONObject jo) throws JSONException;

    /** The pane's widgets by name. */
    interface ParameterForm {

        /**
         * The name is the one given to the widget on this pane.
         */
        com.fr.form.ui.Widget getWidgetByName(String name);
    }
}
