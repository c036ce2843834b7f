package com.fr.stable.bridge;

import com.fr.io.exporter.PDFPagePainter;
import com.fr.page.ClippedECPage;
import com.fr.page.PageSetChain;
import com.fr.page.ReportPage;
import com.fr.report.stable.PaperSetting;
import com.fr.report.stable.ReportPageAttr;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The named registry: parts of the server register objects and classes under a mark, and other
 * parts look them up by that mark without depending on them.
 */
public class StableFactory {
	/**
	 * Both maps are read and written only in the synchronized static methods below, so the class
	 * lock guards them.
	 */
	private static final Map OBJECTS = new HashMap();
	private static final Map CLASSES = new HashMap();

	// The report's own page types, under the marks the report code looks them up by.
	static {
		// Runs when the class is first loaded; a later registerMarkedClass under one of these
		// marks replaces the class given here.
		registerMarkedClass("PaperSetting", PaperSetting.class);
		registerMarkedClass("ReportPageAttr", ReportPageAttr.class);
		registerMarkedClass("PageSetChain", PageSetChain.class);
		registerMarkedClass("ReportPage", ReportPage.class);
		registerMarkedClass("ClippedECPage", ClippedECPage.class);
		registerMarkedClass("PDFExporter", PDFPagePainter.class);
	}

	private StableFactory() {
	}

	/**
	 * A second registration under the same mark replaces the first.
	 */
	public static synchronized void registerMarkedObject(String mark, Object obj) {
		OBJECTS.put(mark, obj);
	}

	public static synchronized void registerMarkedClass(String mark, Class cls) {
		CLASSES.put(mark, cls);
	}

	/** The object registered under the mark, if it is of the given type; else null. */
	public static synchronized Object getMarkedObject(String mark, Class type) {
		Object obj = OBJECTS.get(mark);
		// isInstance is false for null, so an unregistered mark also gives null.
		return type.isInstance(obj) ? obj : null;
	}

	/** The class registered under the mark, if it is of the given type; else null. */
	public static synchronized Class getMarkedClass(String mark, Class type) {
		Class cls = (Class) CLASSES.get(mark);
		return cls != null && type.isAssignableFrom(cls) ? cls : null;
	}

	/** A new object read from XML later: an instance of the class registered under the mark; null when none is. */
	public static Object createXmlObject(String mark) {
		return getMarkedInstanceObjectFromClass(mark, Object.class);
	}

	/** A new instance of the class registered under the mark; null when none is. */
	public static Object getMarkedInstanceObjectFromClass(String mark, Class type) {
		return getMarkedInstanceObjectFromClass(mark, new Object[0], type);
	}

	/**
	 * Each argument's runtime class picks the constructor, so no argument may be null: its class
	 * is read.
	 */
	public static Object getMarkedInstanceObjectFromClass(String mark, Object[] args, Class type) {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i].getClass();
		}
		return newInstance(mark, args, types, type);
	}

	/** constructorMap gives, under the argument's index, the constructor's parameter type where it is not the argument's class. */
	public static Object getMarkedInstanceObjectFromClass(String mark, Object[] args, Map constructorMap, Class type) {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// The keys are the argument index as a decimal string, e.g. "0" for the first
			// argument.
			Class declared = (Class) constructorMap.get(String.valueOf(i));
			types[i] = declared != null ? declared : args[i].getClass();
		}
		return newInstance(mark, args, types, type);
	}

	private static Object newInstance(String mark, Object[] args, Class[] types, Class type) {
		Class cls = getMarkedClass(mark, type);
		// An unregistered mark, or a class not of the asked type, gives null rather than an
		// exception.
		if (cls == null) {
			return null;
		}
		try {
			Constructor constructor = findConstructor(cls, types);
			return constructor.newInstance(args);
		} catch (Exception e) {
			// Reflection failures are rethrown unchecked, naming the mark. These include no
			// matching constructor and an exception inside the constructor.
			throw new RuntimeException("Cannot create " + mark + ": " + e.getMessage(), e);
		}
	}

	private static Constructor findConstructor(Class cls, Class[] types) throws NoSuchMethodException {
		Constructor[] constructors = cls.getConstructors();
		// The first public constructor that accepts the types wins. getConstructors has no set
		// order, so two constructors that both accept them may either be chosen.
		for (int i = 0; i < constructors.length; i++) {
			Class[] params = constructors[i].getParameterTypes();
			if (params.length == types.length && accepts(params, types)) {
				return constructors[i];
			}
		}
		throw new NoSuchMethodException(cls.getName());
	}

	private static boolean accepts(Class[] params, Class[] types) {
		for (int i = 0; i < params.length; i++) {
			// A primitive parameter is matched by its wrapper, so an int parameter accepts an
			// Integer argument.
			Class param = params[i].isPrimitive() ? org.apache.commons.lang3.ClassUtils.primitiveToWrapper(params[i]) : params[i];
			if (!param.isAssignableFrom(types[i])) {
				return false;
			}
		}
		return true;
	}

	/** The class path style sheets that make up the named style file: none is registered. */
	public static String[] getStyleFiles(String name) {
		// Always empty: callers get no style files.
		return new String[0];
	}
}
