package com.fr.report.core.layer;

import com.fr.base.Parameter;
import com.fr.data.Condition;
import com.fr.data.condition.CommonCondition;
import com.fr.data.condition.ListCondition;

import java.util.List;

/**
 * Reads conditions for the parameters they compare against.
 */
public class ConditionUtil {

	private ConditionUtil() {
	}

	/** Adds the parameters of the condition, and of the conditions it joins, to collected. */
	public static void collectParameters(Condition condition, List<Parameter> collected) {
		// A condition of any other type holds no parameters and adds nothing.
		if (condition instanceof CommonCondition) {
			Object value = ((CommonCondition) condition).getValue();
			// A null collected list is accepted: the walk still runs, but nothing is kept.
			if (value instanceof Parameter && collected != null) {
				collected.add((Parameter) value);
			}
		} else if (condition instanceof ListCondition) {
			ListCondition list = (ListCondition) condition;
			// Joined conditions may be lists themselves, so recursion gathers their parameters
			// depth first, in join order.
			for (int i = 0, len = list.getJoinConditionCount(); i < len; i++) {
				collectParameters(list.getJoinCondition(i).getCondition(), collected);
			}
		}
	}
}
