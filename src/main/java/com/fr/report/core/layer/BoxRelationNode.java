package com.fr.report.core.layer;

/**
 * The expansion node a result cell came from.
 */
public class BoxRelationNode implements ExpandSource {
}
