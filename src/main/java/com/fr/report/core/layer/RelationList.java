package com.fr.report.core.layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a node stands for after an expansion step (its result cells, or the nodes that replaced
 * it); resolving links the nodes made under those to them.
 */
public class RelationList extends ArrayList implements RelationResolver {

	public RelationList(List items) {
		if (items != null) {
			addAll(items);
		}
	}

	/**
	 * Gives the node the nodes made under its items, and each result cell the nodes whose left
	 * parent it is; a replaced node gives its place among its left parent's sons to the nodes
	 * replacing it.
	 */
	public void resolve(BoxRelationNode node, int count, PageContext context, Map map) {
		// A node is replaced in its parent's list of left sons only when it has no result cells
		// and its left parent is a result cell.
		if (node.boxCEList == null && node.leftCell instanceof BoxCell) {
			BoxCell parent = (BoxCell) node.leftCell;
			// Replacements are added only if the node was actually in the list, and only items
			// with the same left parent.
			if (parent.getLeftSonBes() != null && parent.getLeftSonBes().remove(node)) {
				for (int i = 0, len = size(); i < len; i++) {
					if (get(i) instanceof BoxRelationNode && ((BoxRelationNode) get(i)).leftCell == parent) {
						parent.addLeftSonBe((BoxRelationNode) get(i));
					}
				}
			}
		}
		// An identity set matches items by reference, not by equals, so distinct but equal cells
		// stay apart.
		Set items = Collections.newSetFromMap(new IdentityHashMap());
		items.addAll(this);
		List related = new ArrayList();
		for (Iterator it = map.values().iterator(); it.hasNext(); ) {
			List made = (List) it.next();
			for (int i = 0, len = made.size(); i < len; i++) {
				Object o = made.get(i);
				if (!(o instanceof BoxRelationNode)) {
					continue;
				}
				BoxRelationNode son = (BoxRelationNode) o;
				// A made node is related when its left or up parent is one of the items. It
				// becomes a left son only of a left parent among them.
				if (items.contains(son.leftCell) || items.contains(son.upCell)) {
					related.add(son);
					if (son.leftCell instanceof BoxCell && items.contains(son.leftCell)) {
						((BoxCell) son.leftCell).addLeftSonBe(son);
					}
				}
			}
		}
		node.relationArray = (BoxRelationNode[]) related.toArray(new BoxRelationNode[related.size()]);
	}
}
