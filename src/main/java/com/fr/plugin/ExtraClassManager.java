package com.fr.plugin;

import java.util.Collections;
import java.util.Set;

import com.fr.stable.bridge.StableFactory;
import com.fr.stable.fun.FunctionProcessor;

/**
 * The plugins of the server, looked up by their mark in the StableFactory registry: one object
 * for a single plugin, a Set for several. Nothing registered gives null or an empty set.
 */
public class ExtraClassManager {
	private static final ExtraClassManager INSTANCE = new ExtraClassManager();

	private ExtraClassManager() {
	}

	public static ExtraClassManager getInstance() {
		return INSTANCE;
	}

	public Object getSingle(String mark) {
		return StableFactory.getMarkedObject(mark, Object.class);
	}

	public Set getArray(String mark) {
		// When nothing is registered, callers get Collections.EMPTY_SET, which is unmodifiable, so
		// adding to it fails.
		Set set = (Set) StableFactory.getMarkedObject(mark, Set.class);
		return set == null ? Collections.EMPTY_SET : set;
	}

	public FunctionProcessor getFunctionProcessor() {
		// This is null when no FunctionProcessor is registered.
		return (FunctionProcessor) StableFactory.getMarkedObject("FunctionProcessor", FunctionProcessor.class);
	}
}
