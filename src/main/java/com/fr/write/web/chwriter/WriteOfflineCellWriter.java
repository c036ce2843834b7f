package com.fr.write.web.chwriter;

import com.fr.report.report.WriteECReport;
import com.fr.stable.web.Repository;

/**
 * The cell writer of the offline data-entry page: cells are written as on the data-entry page.
 */
public class WriteOfflineCellWriter extends WriteCellWriter {

    public WriteOfflineCellWriter(Repository repository, int reportIndex, WriteECReport report) {
        // Adds nothing to WriteCellWriter; the class only gives the offline page its own type.
        super(repository, reportIndex, report);
    }
}
