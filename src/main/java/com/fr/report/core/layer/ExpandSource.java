package com.fr.report.core.layer;

/**
 * A node of the expansion that cells expand under (a left or upper parent).
 */
public interface ExpandSource {
}
