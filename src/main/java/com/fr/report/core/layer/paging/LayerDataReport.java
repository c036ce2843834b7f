package com.fr.report.core.layer.paging;

import com.fr.report.report.ResultReport;

/**
 * A large-data report whose rows are laid out in layers: exported page by page from its page set.
 */
public interface LayerDataReport extends ResultReport {
}
