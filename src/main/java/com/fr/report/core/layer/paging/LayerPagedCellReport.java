package com.fr.report.core.layer.paging;

import com.fr.report.report.ResultReport;

/**
 * A large-data report paged cell by cell: exported through the large-data exporter.
 */
public interface LayerPagedCellReport extends ResultReport {
}
