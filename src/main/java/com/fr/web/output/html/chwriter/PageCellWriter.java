package com.fr.web.output.html.chwriter;

import com.fr.page.ReportSettingsProvider;
import com.fr.stable.web.Repository;

/**
 * The cell writer of page mode: cells as they are, nothing to edit.
 */
public class PageCellWriter extends CellHtmlWriter {

    /**
     * Adds nothing to CellHtmlWriter; settings and showAsImage pass straight through.
     */
    public PageCellWriter(Repository repo, int reportIndex, ReportSettingsProvider settings, boolean showAsImage) {
        super(repo, reportIndex, settings, showAsImage);
    }
}
