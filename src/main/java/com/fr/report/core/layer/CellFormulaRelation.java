package com.fr.report.core.layer;

/**
 * The formula relations of one result cell.
 */
public class CellFormulaRelation {
}
