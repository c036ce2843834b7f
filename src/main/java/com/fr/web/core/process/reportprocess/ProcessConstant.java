package com.fr.web.core.process.reportprocess;

import com.fr.form.ui.ToolBarButton;

/**
 * The workflow's operations on a task, in the order of the positions of a node's authority flags.
 */
public class ProcessConstant {
    /**
     * The order is the positions of the authority flags; reorder or insert only together with the
     * flags.
     */
    private static final String[] OPERATIONS = {"report", "pass", "back", "close", "distribute", "stash",
            "note", "log", "detail", "offline", "urge"};

    /**
     * One toolbar button per operation, its type "process_" and the operation's name.
     */
    public static ToolBarButton[] getOperations(long taskId) {
        ToolBarButton[] buttons = new ToolBarButton[OPERATIONS.length];
        for (int i = 0; i < buttons.length; i++) {
            // E.g. index 1 gives process_pass.
            buttons[i] = new ToolBarButton("process_" + OPERATIONS[i]);
        }
        return buttons;
    }
}
