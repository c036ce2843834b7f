package com.fr.report.core.layer;

import java.util.Map;

/**
 * Finishes the relations of a node after its sons were made again under its result cells.
 */
public interface RelationResolver {

	/**
	 * In RelationList, the map's values are lists of made objects, and only the BoxRelationNode
	 * entries count.
	 */
	void resolve(BoxRelationNode node, int count, PageContext context, Map map);
}
