package com.fr.data;

import com.fr.script.Calculator;

import java.util.Iterator;

/**
 * Pairs of a stored value (model) and the text shown for it (view).
 */
public interface Dictionary {

	/** The pairs, each a {@link MV}. */
	Iterator entrys(Calculator calculator);

	/**
	 * One pair, fixed once made; either part may be null.
	 */
	class MV {
		private final Object model;
		private final Object view;

		public MV(Object model, Object view) {
			this.model = model;
			this.view = view;
		}

		public Object getModel() {
			return model;
		}

		public Object getView() {
			return view;
		}
	}
}
