package com.fr.report.worksheet;

import com.fr.report.block.ElementCaseBlockImplement;
import com.fr.report.cell.CellElementCaseCreator;

/**
 * The element case inside a template sheet.
 */
public class TemplateElementCaseBlockImplement extends ElementCaseBlockImplement {

    public TemplateElementCaseBlockImplement(CellElementCaseCreator creator) {
        // Passes the creator on unchanged and adds nothing else.
        super(creator);
    }
}
