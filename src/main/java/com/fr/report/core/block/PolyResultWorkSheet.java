package com.fr.report.core.block;

import com.fr.report.report.ResultECReport;

/**
 * A result sheet that may also stand as the result of a block of a sheet of several blocks.
 */
public interface PolyResultWorkSheet extends ResultECReport {
}
